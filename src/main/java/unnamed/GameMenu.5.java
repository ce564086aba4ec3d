/*
 * Builds menu screens from a small state machine. buildLine picks the rows to add for the current
 * peeked state and the requested state code, then sizes a scrollable content area for the result.
 * Rows are queued with addRow and turned into a BitmapFont menu by build(), and buildLine reads
 * that menu's getSize()[1] as its layout type. buildTitledRow and buildInfoText each produce a
 * title row plus one text body; the info body is assembled from tagged sections of a localized
 * string and from application properties. contentHeight and the scroll offset persist between
 * calls, and the previous menu's type decides whether scrolling is reset.
 */
package unnamed;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameMenu extends BaseScreen implements Runnable, PlayerListener {
    private int rowCount;
    private int pageIndex;
    private int bottomY;
    private BitmapFont textFont;
    private BitmapFont defaultStyle;
    private char[] selectLabel;
    private char[] backLabel;
    private char[] footerText;
    private char[] yesLabel;
    private char[] noLabel;
    /**
     * Pixel height left for rows after the title and soft-key bands; every layout type handled in
     * buildLine recomputes it.
     */
    private int contentHeight;
    private int scrollPosition;
    private BitmapFont accentStyle;
    /**
     * One-based row index; buildLine subtracts one before centering it in the type 13 layout.
     */
    int selectedIndex;
    int leftArrowTimer;

    /**
     * Returns the menu for stateCode under the current peeked state. When state 4 or 6 meets an
     * unhandled code, the current menu is returned unchanged. The old menu's layout type is read
     * before any rows are built, so the scroll-reset check compares the old type against the new
     * one.
     */
    public final BitmapFont buildLine(int stateCode) {
        leftArrowTimer = -21555;
        int state = peekState();
        BitmapFont font = null;
        int previousType;
        // With no current menu, the previous type is treated as 0.
        if (currentMenu != null) {
            previousType = currentMenu.getSize()[1];
        } else {
            previousType = 0;
        }
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 11:
                font = buildLayout(stateCode);
                break;
            case 4:
            case 6:
                font = currentMenu;
                // Each code queues its rows and calls build(). Codes 9 and 10 pass 33 as the
                // second argument to buildRowsForState, and code 33 passes 30.
                switch (stateCode) {
                    case 9:
                    case 10:
                        font = buildRowsForState(stateCode, 33);
                        break;
                    case 30:
                        // Header row of the options list, with footerText and backLabel as its
                        // soft keys. The int values given to later rows (32, 33, 31, 34) match
                        // state codes handled below; rows given -1 have none.
                        addRow(30, 1, GameCanvas.getText(39), -2, -1, this.footerText, this.backLabel, this.accentStyle);
                        addRow(30, 4, GameCanvas.getText(131499), null, -1, this.accentStyle);
                        // Exactly one of rows 5 and 11 is added, depending on whether gameMode is
                        // 2.
                        if (gameMode != 2) {
                            addRow(30, 5, GameCanvas.getText(131502), null, 32, this.accentStyle);
                        }
                        if (gameMode == 2) {
                            addRow(30, 11, GameCanvas.getText(186), null, -1, this.accentStyle);
                        }
                        if (debugEnabled) {
                            addRow(30, 12, "DEBUG TIMES".toCharArray(), null, 34, this.accentStyle);
                        }
                        // Row 6 gets text 44 or 45 as its argument depending on flag 1, so its
                        // label reflects the current setting.
                        addRow(30, 6,
                         GameCanvas.getText(46), isFlagSet(1) ? new char[][]{GameCanvas.getText(44)} : new char[][]{GameCanvas.getText(45)}, -1, this.accentStyle);
                        addRow(30, 8, GameCanvas.getText(31), null, 33, this.accentStyle);
                        addRow(30, 9, GameCanvas.getText(16), null, 31, this.accentStyle);
                        font = build();
                        break;
                    case 31:
                        // Codes 31 and 32 build the same yes/no header pointing to 30 and differ
                        // only in their body text.
                        addRow(31, 16, null, -1, 30, this.yesLabel, this.noLabel, this.accentStyle);
                        addRow(31, 0, GameCanvas.getText(38), null, -1, this.textFont);
                        font = build();
                        break;
                    case 32:
                        addRow(31, 16, null, -1, 30, this.yesLabel, this.noLabel, this.accentStyle);
                        addRow(31, 0, GameCanvas.getText(131501), null, -1, this.textFont);
                        font = build();
                        break;
                    case 33:
                        font = buildRowsForState(stateCode, 30);
                        break;
                    case 34: {
                        addRow(34, 14, "TRACK TIMES".toCharArray(), 30, 30, this.yesLabel, this.noLabel, this.accentStyle);
                        // A single argument slot is refilled before each row and supplies the
                        // value for the $0 marker in that row's text.
                        char[][] times = new char[1][];
                        times[0] = BaseScreen.formatTime(bestLapTime, timeFormat, false);
                        addRow(34, 0, "BEST LAP: $0".toCharArray(), times, -1, this.textFont);
                        // Checkpoints 1 to 3 become rows of kind 1 to 3, placed between best lap
                        // (kind 0) and first lap (kind 5).
                        for (int checkpoint = 1; checkpoint < 4; checkpoint++) {
                            times[0] = BaseScreen.formatTime(checkpointTimes[checkpoint], timeFormat, false);
                            addRow(34, checkpoint, new StringBuffer().append("Checkpoint ").append(checkpoint).append(" :$0").toString().toCharArray(), times, -1, this.textFont);
                        }
                        times[0] = BaseScreen.formatTime(GameCanvas.firstLapTime, timeFormat, false);
                        addRow(34, 5, "FIRST LAP: $0".toCharArray(), times, -1, this.textFont);
                        font = build();
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 9:
                addRow(2, 2, GameCanvas.getText(39), -3, -3, null, null, this.defaultStyle);
                addRow(2, 0, GameCanvas.getText(13), null, -1, this.textFont);
                font = build();
                break;
            case 5:
            case 10:
                font = incomingMessage(stateCode);
                break;
            default:
                break;
        }
        int type = font.getSize()[1];
        switch (type) {
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 12:
            case 14: {
                int titleHeight;
                if (font.getIcon() != null) {
                    // The title band is 2p minus p/4, where p is the default style's padding. With
                    // p = 16 that gives 32 - 4 = 28 pixels; a menu with no icon gets no band.
                    titleHeight = (this.defaultStyle.getPadding() << 1) - (this.defaultStyle.getPadding() >> 2);
                } else {
                    titleHeight = 0;
                }
                int softKeyHeight = this.accentStyle.getPadding();
                // Available height is screenWidth less the title and soft-key bands. Type 14
                // instead uses the height that renderScreen writes into layoutBounds.
                int height = screenWidth - titleHeight - softKeyHeight;
                if (font.getSize()[1] == 14) {
                    renderScreen(null, null, layoutBounds, true, false);
                    height = layoutBounds[3];
                }
                if (type == 14) {
                    this.contentHeight = height - this.defaultStyle.getPadding();
                } else {
                    this.contentHeight = height;
                }
                // Leaving a scrolling menu clears its scroll state, so the new menu starts at its
                // top.
                if (isScrollingKind(previousType)) {
                    resetScroll();
                }
                if (isScrollingKind(font.getSize()[1])) {
                    int entryHeight;
                    if (type == 14) {
                        entryHeight = this.textFont.getPadding() + 1;
                    } else {
                        entryHeight = this.accentStyle.getPadding() + 1;
                    }
                    // leave room for the scroll arrows when not all rows fit
                    int scrollRoom;
                    // Integer division counts the rows that fit. With contentHeight 200 and
                    // entryHeight 21, 9 rows fit, so a 12-row menu gives up two accent paddings
                    // for the arrows.
                    if (this.contentHeight / entryHeight < font.getHeight()) {
                        scrollRoom = 2 * this.accentStyle.getPadding();
                    } else {
                        scrollRoom = 0;
                    }
                    setLayout(this.contentHeight - scrollRoom, font.getHeight(), entryHeight, 0, false);
                    return font;
                }
                break;
            }
            case 2:
            case 9:
            case 15:
            case 16: {
                // renderScreen fills otherBounds, and its fourth argument is false only for type
                // 9. The body height is that bound less two default paddings.
                renderScreen(null, null, otherBounds, type != 9, false);
                this.contentHeight = otherBounds[3] - (this.defaultStyle.getPadding() << 1);
                if (isScrollingKind(previousType)) {
                    resetScroll();
                }
                int scrollRoom;
                // Here fit is judged by the first text block's line count times the text line
                // height, not by the row count.
                if (font.getLines()[0].length * (this.textFont.getPadding() + 1) > this.contentHeight) {
                    scrollRoom = 2 * this.accentStyle.getPadding();
                } else {
                    scrollRoom = 0;
                }
                setLayout(this.contentHeight - scrollRoom, font.getHeight(), this.textFont.getPadding() + 1, 0, false);
                return font;
            }
            case 13: {
                // Type 13 reserves space for row 5's height, element 1 of menuFont and two accent
                // paddings. Its line height comes from element 4's bounds plus one.
                int rowHeight = getRowHeight(5);
                menuFont.getBounds(1, layoutBounds);
                int aboveHeight = rowHeight + layoutBounds[3];
                int pageHeight = screenWidth - aboveHeight - 2 * this.accentStyle.getPadding();
                int countLines = font.getLines().length;
                menuFont.getBounds(4, layoutBounds);
                int lineHeight = layoutBounds[3] + 1;
                this.contentHeight = pageHeight;
                setLayout(this.contentHeight, countLines, lineHeight, 0, false);
                // scroll so that the selected row sits in the middle of the visible rows
                int index = this.selectedIndex - 1;
                int offset;
                // With 5 visible rows and selectedIndex 8, index 7 exceeds 2, so the offset is 5
                // and the row shows third of five. Rows near the top keep offset 0.
                if (index > getVisibleRows() / 2) {
                    offset = index - getVisibleRows() / 2;
                } else {
                    offset = 0;
                }
                setScrollOffset(offset);
                // The scroll delay and page index are reset each time this layout is built.
                scrollDelay = 1000;
                this.pageIndex = 0;
                break;
            }
            default:
                break;
        }
        return font;
    }

    /**
     * Builds a two-row screen: a header titled titleText that returns to parentScreen, and a body
     * from text textId with args. layoutType is not read.
     */
    private BitmapFont buildTitledRow(int stateCode, int layoutType, int parentScreen, int textId, char[][] args, char[] titleText) {
        char[] rightKey = null;
        // Only state codes 9, 10 and 12 get backLabel as the right soft key; all others get none.
        if (stateCode == 9 || stateCode == 10 || stateCode == 12) {
            rightKey = this.backLabel;
        }
        addRow(stateCode, 9, titleText, -2, parentScreen, this.selectLabel, rightKey, this.defaultStyle);
        String text = new String(GameCanvas.getText(textId));
        // For text 59, the parts between <s> and <b> and between </b> and </s> are joined, which
        // leaves out the span from <b> to </b>.
        if (textId == 59 || textId == -1 || textId == -1) {
            String raw = new String(GameCanvas.getText(textId));
            String head = new StringBuffer().append("").append(extractBetween(raw, "<s>", "<b>", true)).toString();
            text = new StringBuffer().append(head).append(extractBetween(raw, "</b>", "</s>", true)).toString();
        }
        addRow(stateCode, 0, text.toCharArray(), args, -1, this.textFont);
        return build();
    }

    /**
     * Assembles the info body section by section from string 65922. Each tagged section ends with
     * a newline except the final <E> section.
     */
    private BitmapFont buildInfoText(int stateCode, int parentScreen) {
        String html = new String(GameCanvas.getText(65922));
        String finalText = "";
        // Compact mode drops the CO, NS and A sections; QR, R, O, H and E are always included.
        if (!compact) {
            finalText = new StringBuffer().append("").append(extractBetween(html, "<CO>", "</CO>", true)).append("\n").toString();
        }
        finalText = new StringBuffer().append(finalText).append(extractBetween(html, "<QR>", "</QR>", true)).append("\n").toString();
        if (!compact) {
            finalText = new StringBuffer().append(finalText).append(extractBetween(html, "<NS>", "</NS>", true)).append("\n").toString();
        }
        if (!compact) {
            finalText = new StringBuffer().append(finalText).append(extractBetween(html, "<A>", "</A>", true)).append("\n").toString();
        }
        finalText = new StringBuffer().append(finalText).append(extractBetween(html, "<R>", "</R>", true)).append("\n").toString();
        finalText = new StringBuffer().append(finalText).append(extractBetween(html, "<O>", "</O>", true)).append("\n").toString();
        String buySetup = ((MIDlet) MeltSkatesMidlet.midlet).getAppProperty("C2M-BuySetup");
        boolean has = false;
        if (buySetup != null) {
            String place;
            // Screen 28, or screen 29 in any substate except 4, looks for "exit" in the buy-setup
            // property; every other screen looks for "menu".
            if (screenId == 29 && subState != 4 || screenId == 28) {
                place = "exit";
            } else {
                place = "menu";
            }
            if (buySetup.indexOf(place) != -1) {
                // The link is added only when the URL property suffixed with the current language
                // code exists and is not empty.
                String url = ((MIDlet) MeltSkatesMidlet.midlet)
                        .getAppProperty(new StringBuffer().append("C2M-URL-").append(GameCanvas.languageCodes[BitmapFont.currentLanguage]).toString());
                has = url != null && !url.equals("");
            }
        }
        if (has) {
            String hint = new String(getBackLabel());
            String link;
            // The link text is the back label followed by the MG1 to MG2 section, or by the MG2 to
            // /MG section in compact mode.
            if (!compact) {
                link = new StringBuffer().append(hint).append(extractBetween(html, "<MG1>", "<MG2>", true)).toString();
            } else {
                link = new StringBuffer().append(hint).append(extractBetween(html, "<MG2>", "</MG>", true)).toString();
            }
            finalText = new StringBuffer().append(finalText).append(link).append("\n").toString();
        }
        finalText = new StringBuffer().append(finalText).append(extractBetween(html, "<H>", "</H>", true)).append("\n").toString();
        char[] text = new StringBuffer().append(finalText).append(extractBetween(html, "<E>", "</E>", true)).toString().toCharArray();
        // The header row uses text 65921 as its title, with select and back soft keys, and returns
        // to parentScreen.
        addRow(stateCode, 9, GameCanvas.getText(65921), -2, parentScreen, this.selectLabel, this.backLabel, this.defaultStyle);
        addRow(stateCode, 0, text, null, -1, this.textFont);
        return build();
    }

}
