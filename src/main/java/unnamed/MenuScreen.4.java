package unnamed;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen extends BaseCanvas2 implements Runnable, PlayerListener {
    private int[] valueTable;
    private static int lastMessage = -1;
    protected int stateValue;
    private int cursor;
    private int cursorStart;
    private int cursorEnd;
    private int[] itemBounds;
    private AssetLoader bodyFont;
    private char[] hintText;
    private char[] confirmLabel;
    private char[] softKeyLeft;
    private char[] backLabel;
    private char[] downKeyLabel;
    private char[] altLabel;
    private char[] buyUrl;
    private int contentHeight;
    private AssetLoader baseFont;
    private AssetLoader smallFont;
    Image backgroundImage;
    int selectedIndex;
    int gridZ;

    /**
     * Reads saved state field by field, so the read order and the fixed counts (21 shorts, 18
     * levels, 21 counts, 18 anchors) must match the writer exactly. Fields are assigned as they
     * are read, so a stream that ends early leaves the earlier fields already replaced when the
     * error is rethrown.
     */
    public final void readState(DataInputStream stream) {
        try {
            buyUrl = stream.readUTF().toCharArray();
            storedText = stream.readUTF().toCharArray();
            viewWidth = stream.readInt();
            viewHeight = stream.readInt();
            short[] shorts = new short[21];
            for (int i = 0; i < 21; i++) {
                shorts[i] = stream.readShort();
            }
            applyShorts(shorts);
            scoreA = stream.readInt();
            scoreB = stream.readInt();
            scoreC = stream.readInt();
            scoreD = stream.readInt();
            scoreE = stream.readInt();
            levelValue = stream.readInt();
            // This int is read and discarded but must still be consumed to keep the following
            // fields aligned.
            stream.readInt();
            lastMessage = stream.readInt();
            int[] levels = new int[18];
            int[] rates = new int[18];
            for (int i1 = 0; i1 < 18; i1++) {
                levels[i1] = stream.readInt();
                if (levels[i1] == 0) {
                    // A stored level of zero is replaced by the default from the title's frame
                    // value. For example, a frame value of 7 gives 7 * 10 * 100 / 100 = 70, the
                    // same default the reset in handleEvent uses.
                    levels[i1] = GameScreen.getFrameValue(GameScreen.encodedTitles[i1], 2) * 10 * 100 / 100;
                }
                rates[i1] = stream.readInt();
            }
            eventBase = levels;
            boostTable = rates;
            copyLevelHistory();
            // The stored flag is inverted: full screen is used only when the saved int is zero.
            if (stream.readInt() != 0) {
                fullScreen = false;
            } else {
                fullScreen = true;
            }
            GameScreen.setScaleB(stream.readInt());
            GameScreen.setScaleA(stream.readInt());
            // The number of shorts read here is set by the current cachedPath length, so that
            // array must already have the saved size.
            for (int i2 = 0; i2 < cachedPath.length; i2++) {
                short readShort = stream.readShort();
                cachedPath[i2] = readShort;
            }
            activeCount = stream.readInt();
            int[] counts = new int[21];
            for (int i2 = 0; i2 < 21; i2++) {
                counts[i2] = stream.readInt();
            }
            applyCounts(activeCount, counts);
            anchorX = new int[18];
            anchorY = new int[18];
            for (int i2 = 0; i2 < 18; i2++) {
                anchorX[i2] = stream.readShort();
                anchorY[i2] = stream.readShort();
            }
            lastDirection = stream.readBoolean();
            perLevelRates = new int[18][];
            for (int i22 = 0; i22 < 18; i22++) {
                perLevelRates[i22] = new int[4];
                for (int i3 = 0; i3 < 4; i3++) {
                    perLevelRates[i22][i3] = stream.readInt();
                }
            }
            GameScreen.startY = stream.readInt();
            nextIndices = new boolean[18];
            for (int i4 = 0; i4 < 18; i4++) {
                nextIndices[i4] = stream.readBoolean();
            }
            looping = stream.readInt();
            startTime2 = stream.readLong();
            bufferIndex = stream.readInt();
            wrapText = stream.readBoolean();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final AssetLoader prepareScreen(int i) {
        gridZ = -21555;
        int peekState = peekState();
        AssetLoader screen = null;
        // The kind of the menu being replaced is kept so a special layout can be refreshed before
        // the new one is set up.
        int previousKind = currentMenu != null ? currentMenu.getBounds()[1] : 0;
        // States 1, 2, 3 and 11 use buildScreen, 4 and 6 pick a menu by id, 9 builds a short
        // notice, and 5 and 10 use getScreen.
        if (peekState != 1 && peekState != 2 && peekState != 3 && peekState != 11) {
            if (peekState != 4 && peekState != 6) {
                if (peekState == 9) {
                    addTitle(2, 2, BaseCanvas.getText(39), -3, -3, null, null, bodyFont);
                    addItem(2, 0, BaseCanvas.getText(13), null, -1, smallFont);
                    screen = build();
                } else if (peekState == 5 || peekState == 10) {
                    screen = getScreen(i);
                }
            } else {
                screen = currentMenu;
                switch (i) {
                    case 9:
                    case 10:
                        screen = buildMenu(i, 33);
                        break;
                    case 30:
                        {
                            MenuScreen self = (MenuScreen) this;
                            addTitle(30, 1, BaseCanvas.getText(39), -2, -1, self.softKeyLeft, self.confirmLabel, self.baseFont);
                            addItem(30, 4, BaseCanvas.getText(131499), null, -1, self.baseFont);
                            // Item 5 appears only when the variant is not 2, and item 11 only when
                            // it is.
                            if (variant != 2) {
                                addItem(30, 5, BaseCanvas.getText(131502), null, 32, self.baseFont);
                            }
                            if (variant == 2) {
                                addItem(30, 11, BaseCanvas.getText(186), null, -1, self.baseFont);
                            }
                            if (debugMode) {
                                addItem(30, 12, "DEBUG TIMES".toCharArray(), null, 34, self.baseFont);
                            }
                            char[] label = BaseCanvas.getText(46);
                            char[][] values = new char[1][];
                            // The value text shows 44 when flag 1 is set and 45 otherwise.
                            values[0] = BaseCanvas.getText(isFlagSet(1) ? 44 : 45);
                            addItem(30, 6, label, values, -1, self.baseFont);
                            addItem(30, 8, BaseCanvas.getText(31), null, 33, self.baseFont);
                            addItem(30, 9, BaseCanvas.getText(16), null, 31, self.baseFont);
                            screen = build();
                            break;
                        }
                    case 31:
                        {
                            MenuScreen self = (MenuScreen) this;
                            addTitle(31, 16, null, -1, 30, self.backLabel, self.downKeyLabel, self.baseFont);
                            addItem(31, 0, BaseCanvas.getText(38), null, -1, self.smallFont);
                            screen = build();
                            break;
                        }
                    case 32:
                        {
                            MenuScreen self = (MenuScreen) this;
                            addTitle(31, 16, null, -1, 30, self.backLabel, self.downKeyLabel, self.baseFont);
                            addItem(31, 0, BaseCanvas.getText(131501), null, -1, self.smallFont);
                            screen = build();
                            break;
                        }
                    case 33:
                        screen = buildMenu(i, 30);
                        break;
                    case 34:
                        {
                            MenuScreen self = (MenuScreen) this;
                            addTitle(34, 14, "TRACK TIMES".toCharArray(), 30, 30, self.backLabel, self.downKeyLabel, self.baseFont);
                            char[][] values = new char[1][];
                            values[0] = BaseCanvas2.formatValue(bestTime, format, false);
                            addItem(34, 0, "BEST LAP: $0".toCharArray(), values, -1, self.smallFont);
                            // Checkpoint rows take ids 1 to 3, and the first lap row takes id 5.
                            for (int i6 = 1; i6 < 4; i6++) {
                                values[0] = BaseCanvas2.formatValue(checkpoints[i6], format, false);
                                addItem(34, i6, ("Checkpoint " + i6 + " :$0").toCharArray(), values, -1, self.smallFont);
                            }
                            values[0] = BaseCanvas2.formatValue(GameScreen.timeStamp, format, false);
                            addItem(34, 5, "FIRST LAP: $0".toCharArray(), values, -1, self.smallFont);
                            screen = build();
                            break;
                        }
                    default:
                        break;
                }
            }
        } else {
            screen = buildScreen(i);
        }
        int kind = screen.getBounds()[1];
        switch (kind) {
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 12:
            case 14:
                {
                    // Header height is two body lines less a quarter line, or zero when the screen
                    // has no items. For example, spacing 12 gives 24 - 3 = 21.
                    int spacing2 = screen.getItems() != null ? (bodyFont.getSpacing() << 1) - (bodyFont.getSpacing() >> 2) : 0;
                    int spacing3 = baseFont.getSpacing();
                    int i8 = screenHeight - spacing2 - spacing3;
                    if (screen.getBounds()[1] == 14) {
                        paintScreen(null, null, textBounds, true, false);
                        i8 = textBounds[3];
                    }
                    // Kind 14 takes its height from the measured text box and gives up one more
                    // body line.
                    if (kind == 14) {
                        contentHeight = i8 - bodyFont.getSpacing();
                    } else {
                        contentHeight = i8;
                    }
                    if (isSpecialKind(previousKind)) {
                        refresh();
                    }
                    if (isSpecialKind(screen.getBounds()[1])) {
                        int spacing = kind != 14 ? baseFont.getSpacing() : smallFont.getSpacing();
                        int rowHeight = spacing + 1;
                        // Leave room for the scroll arrows when not all rows fit
                        int scrollSpace = contentHeight / rowHeight < screen.getHeight() ? 2 * baseFont.getSpacing() : 0;
                        addRows(contentHeight - scrollSpace, screen.getHeight(), rowHeight, 0, false);
                        // Special kinds return right after row layout. Other kinds in this group
                        // return without rows being added here.
                        return screen;
                    }
                    break;
                }
            case 2:
            case 9:
            case 15:
            case 16:
                {
                    int[] iArr = listBounds;
                    // Only kind 9 is painted with the flag off when measuring the list bounds.
                    boolean z = kind == 9 ? false : true;
                    paintScreen(null, null, iArr, z, false);
                    // Two body lines are taken from the list height before rows are laid out.
                    contentHeight = listBounds[3] - (bodyFont.getSpacing() << 1);
                    if (isSpecialKind(previousKind)) {
                        refresh();
                    }
                    int scrollSpace = screen.getFields()[0].length * (smallFont.getSpacing() + 1) > contentHeight ? 2 * baseFont.getSpacing() : 0;
                    addRows(contentHeight - scrollSpace, screen.getHeight(), smallFont.getSpacing() + 1, 0, false);
                    break;
                }
            case 13:
                {
                    // The page height is the screen minus row 5, layout box 1 and two base-font
                    // lines.
                    int height = measureRow(5);
                    layout.loadBounds(1, textBounds);
                    int used = height + textBounds[3];
                    int spacing5 = screenHeight - used - 2 * baseFont.getSpacing();
                    int length = screen.getFields().length;
                    layout.loadBounds(4, textBounds);
                    int rowHeight = textBounds[3] + 1;
                    contentHeight = spacing5;
                    addRows(contentHeight, length, rowHeight, 0, false);
                    // selectedIndex counts from 1. For example, with a page of 6 and selection 8,
                    // the row index is 7, which is above 3, so the top becomes 4.
                    int i7 = selectedIndex - 1;
                    // Scroll so that the selected row sits in the middle of the page
                    int i9 = i7 > pageSize() / 2 ? i7 - pageSize() / 2 : 0;
                    setTop(i9);
                    timeout = 1000;
                    cursor = 0;
                    return screen;
                }
            default:
                break;
        }
        return screen;
    }

    private AssetLoader addEntry(int i, int i2, int value, int i4, char[][] cArr, char[] cArr2) {
        char[] cArr22 = null;
        // Only ids 9, 10 and 12 get the confirm label as a second soft key.
        if (i == 9 || i == 10 || i == 12) {
            cArr22 = confirmLabel;
        }
        addTitle(i, 9, cArr2, -2, value, hintText, cArr22, bodyFont);
        String s = new String(BaseCanvas.getText(i4));
        // For text 59 the result is rebuilt from the span between <s> and <b> joined with the span
        // between </b> and </s>.
        if (i4 == 59 || i4 == -1 || i4 == -1) {
            String s2 = new String(BaseCanvas.getText(i4));
            String s3 = "" + substringBetween(s2, "<s>", "<b>", true);
            s = s3 + substringBetween(s2, "</b>", "</s>", true);
        }
        addItem(i, 0, s.toCharArray(), cArr, -1, smallFont);
        return build();
    }

    /**
     * Builds the info text from tagged sections of text 65922. CO, NS and A are left out on
     * compact screens, and QR, R, O, H and E always appear.
     */
    private AssetLoader buildInfoScreen(int i, int value) {
        String compactHeader = "";
        String s2 = new String(BaseCanvas.getText(65922));
        if (!compact) {
            compactHeader = "" + substringBetween(s2, "<CO>", "</CO>", true) + "\n";
        }
        String compactHeader1 = compactHeader + substringBetween(s2, "<QR>", "</QR>", true) + "\n";
        if (!compact) {
            compactHeader1 = compactHeader1 + substringBetween(s2, "<NS>", "</NS>", true) + "\n";
        }
        if (!compact) {
            compactHeader1 = compactHeader1 + substringBetween(s2, "<A>", "</A>", true) + "\n";
        }
        String compactHeader2 = compactHeader1 + substringBetween(s2, "<R>", "</R>", true) + "\n";
        String compactHeader3 = compactHeader2 + substringBetween(s2, "<O>", "</O>", true) + "\n";
        String buySetup = ((MIDlet) AppMidlet.instance).getAppProperty("C2M-BuySetup");
        // The buy entry is offered only when enabled for this screen and a store URL is configured
        int flag;
        if (buySetup != null) {
            // The exit hook applies in state 28, and in state 29 unless the sub-state is 4. Every
            // other state checks the menu hook.
            String hook = (currentAppState == 29 && subState != 4 || currentAppState == 28) ? "exit" : "menu";
            if (buySetup.indexOf(hook) != -1) {
                String platformUrl = ((MIDlet) AppMidlet.instance)
                        .getAppProperty("C2M-URL-" + BaseCanvas.labels[AssetLoader.platformIndex]);
                if (platformUrl != null && platformUrl.length() != 0) {
                    flag = 1;
                } else {
                    flag = 0;
                }
            } else {
                flag = 0;
            }
        } else {
            flag = 0;
        }
        if (flag != 0) {
            String s3 = new String(getTitleChars());
            // Compact screens take the text from <MG2> to </MG>, others the span from <MG1> to
            // <MG2>.
            String compactHeader4;
            if (compact) {
                compactHeader4 = s3 + substringBetween(s2, "<MG2>", "</MG>", true);
            } else {
                compactHeader4 = s3 + substringBetween(s2, "<MG1>", "<MG2>", true);
            }
            compactHeader3 = compactHeader3 + compactHeader4 + "\n";
        }
        MenuScreen self = (MenuScreen) this;
        String s4 = compactHeader3 + substringBetween(s2, "<H>", "</H>", true) + "\n";
        char[] text = (s4 + substringBetween(s2, "<E>", "</E>", true)).toCharArray();
        addTitle(i, 9, BaseCanvas.getText(65921), -2, value, self.hintText, self.confirmLabel, self.bodyFont);
        addItem(i, 0, text, null, -1, self.smallFont);
        return build();
    }

    public final void handleEvent(int i, Object obj) {
        switch (i) {
            case 0:
            case 10:
            case 11:
                if (obj == confirmLabel) {
                    switchTo(8);
                    return;
                }
                break;
            case 1:
                if (obj == backLabel || obj == downKeyLabel) {
                    // Flag 17 records whether back was chosen, and it is only touched when one of
                    // the two labels was pressed.
                    setFlag(17, obj == backLabel);
                }
                // Goes to state 3 when resetFocus(-1) returns true, otherwise to state 17.
                if (resetFocus(-1)) {
                    switchTo(3);
                    return;
                }
                switchTo(17);
                break;
            case 24:
                activeEvent = null;
                switchTo(23);
            // Event 24 has no break and continues into this case after switching to state 23, so
            // the back label also opens the store link from there.
            case 7:
                // Back saves, clears input and opens the platform store URL. The screen closes
                // after back only without a purchase, and after any other key only with one.
                if (obj == backLabel) {
                    resetFocus(-1);
                    saveRecord(-1);
                    clearInput();
                    openUrl(((MIDlet) AppMidlet.instance)
                            .getAppProperty("C2M-URL-" + BaseCanvas.labels[AssetLoader.platformIndex]));
                    if (!hasPurchase) {
                        finishScreen(false);
                        return;
                    }
                } else if (hasPurchase) {
                    finishScreen(false);
                    return;
                }
                break;
            case 13:
                if (obj == backLabel) {
                    setOption(-1);
                    resetFocus(-1);
                    // Taking this path marks the purchase as made and clears the shown flag before
                    // opening state 28.
                    backgroundImage = AssetLoader.loadImage("?04?");
                    hasPurchase = true;
                    shown = false;
                    switchTo(28);
                    return;
                }
                break;
            case 15:
                if (obj == backLabel) {
                    clearScreen();
                    // Back stores "RIDER" as the name and marks the state dirty before moving on.
                    buyUrl = "RIDER".toCharArray();
                    setOption(1);
                    dirty = true;
                    switchTo(18);
                    return;
                }
                if (obj == downKeyLabel) {
                    switchTo(4);
                    return;
                }
                break;
            case 16:
                if (obj != hintText) {
                    if (obj == altLabel) {
                        onBack();
                        return;
                    }
                    if (obj == confirmLabel) {
                        buyUrl = new char[0];
                        switchTo(4);
                        return;
                    }
                    break;
                }
                // An empty input is ignored, and the screen stays until text is entered.
                if (inputText.length > 0) {
                    buyUrl = inputText;
                    switchTo(18);
                    return;
                }
                break;
            case 18:
            case 19:
                // Only the confirm label continues past this check. For event 18 it also clears
                // the stored name and sets option 1 before returning to state 4.
                if (obj == softKeyLeft && i == 18 || obj != confirmLabel) {
                    break;
                }
                if (i == 18) {
                    buyUrl = new char[0];
                    setOption(1);
                }
                switchTo(4);
                return;
            case 21:
                if (obj == confirmLabel) {
                    switchTo(4);
                    return;
                }
                break;
            case 22:
                if (obj == confirmLabel) {
                    switchTo(20);
                    return;
                }
                break;
            case 28:
                {
                    String buySetup = ((MIDlet) AppMidlet.instance).getAppProperty("C2M-BuySetup");
                    int flag;
                    if (buySetup != null) {
                        String hook = (currentAppState == 29 && subState != 4 || currentAppState == 28) ? "exit" : "menu";
                        if (buySetup.indexOf(hook) != -1) {
                            String platformUrl = ((MIDlet) AppMidlet.instance)
                                    .getAppProperty("C2M-URL-" + BaseCanvas.labels[AssetLoader.platformIndex]);
                            if (platformUrl != null && platformUrl.length() != 0) {
                                flag = 1;
                            } else {
                                flag = 0;
                            }
                        } else {
                            flag = 0;
                        }
                    } else {
                        flag = 0;
                    }
                    // These buttons act only when the buy entry is enabled. This test must stay
                    // the same as the one in buildInfoScreen so the buttons match what the screen
                    // showed.
                    if (flag != 0) {
                        if (obj == backLabel) {
                            shown = true;
                            resetFocus(-1);
                            saveRecord(-1);
                            clearInput();
                            openUrl(((MIDlet) AppMidlet.instance)
                                    .getAppProperty("C2M-URL-" + BaseCanvas.labels[AssetLoader.platformIndex]));
                            finishScreen(false);
                            return;
                        }
                        if (obj == downKeyLabel) {
                            finishScreen(false);
                            return;
                        }
                    }
                    break;
                }
            case 42:
                if (obj == backLabel) {
                    // Resets progress to defaults and saves record 0. The rate table starts at 10
                    // times the frame value, for example 7 gives 70.
                    clearScreen();
                    scoreB = 0;
                    scoreC = 0;
                    scoreD = 0;
                    scoreE = 0;
                    levelValue = 0;
                    int[] iArr = new int[18];
                    int[] iArr2 = new int[18];
                    for (int i2 = 0; i2 < 18; i2++) {
                        iArr[i2] = GameScreen.getFrameValue(GameScreen.encodedTitles[i2], 2) * 10 * 100 / 100;
                        iArr2[i2] = 10 * GameScreen.getFrameValue(GameScreen.encodedTitles[i2], 2);
                    }
                    eventBase = iArr;
                    boostTable = iArr2;
                    clearCachedPath();
                    GameScreen.setScaleB(0);
                    GameScreen.setScaleA(200);
                    perLevelRates = new int[18][];
                    for (int i3 = 0; i3 < 18; i3++) {
                        perLevelRates[i3] = new int[4];
                        perLevelRates[i3][0] = 10 * GameScreen.getFrameValue(GameScreen.encodedTitles[i3], 2);
                        for (int i4 = 1; i4 < 4; i4++) {
                            perLevelRates[i3][i4] = 10 * GameScreen.getFrameValueOffset(GameScreen.encodedTitles[i3], i4) * 100 / 100;
                        }
                    }
                    anchorX = new int[18];
                    anchorY = new int[18];
                    nextIndices = new boolean[18];
                    startTime2 = 0L;
                    saveRecord(0);
                }
                // State 5 follows whether or not the reset was confirmed.
                switchTo(5);
                return;
            default:
                break;
        }
    }
}
