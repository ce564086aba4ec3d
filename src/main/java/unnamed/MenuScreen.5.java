package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class MenuScreen
extends BaseCanvas2
implements Runnable, PlayerListener {

    // state fields
    private int cursor;
    private int scrollOffset;

    private char[] softKeyLeft;
    private char[] backLabel;
    private char[] downKeyLabel;
    private char[] creditsText;
    private char[] altLabel;
    private char[] buyUrl;

    private char[] confirmLabel;

    private int contentHeight;        // tallest wrapped description height
    protected boolean dirty;
    protected boolean tierFlag;

    private int[] boundsCache;

    private AssetLoader baseFont;
    private AssetLoader bodyFont;
    private AssetLoader smallFont;

    private AssetLoader titleFont;
    private char[] hintText;

    Image backgroundImage;
    boolean flagToggled;
    int selectedIndex2;

    /**
     * Builds and returns the screen for the given state id, or null for ids with no case. Each
     * case adds its items with addItem, then finishes with build() and any focus, range or timing
     * calls.
     */
    protected final AssetLoader buildScreen(final int screenState) {
        char[] sub1;
        char[] sub2;
        AssetLoader scr;

        switch (screenState) {
            case 16:
                sub1 = this.titleText;
                // On screens that are not wide, an underscore is appended to the copied title.
                if (!isWide()) {
                    sub1 = concatChars(sub1, new char[]{'_'});
                }
                // The hint is shown only with a non-empty title. An empty title also switches the
                // bar to the confirm label and -3.
                sub2 = this.titleText.length != 0 ? this.hintText : null;
                char[] barContent;
                if (this.titleText.length == 0) {
                    barContent = this.confirmLabel;
                } else {
                    barContent = this.altLabel;
                }
                addItem(16, 3, null, this.titleText.length != 0 ? -1 : -3, -1, sub2, barContent, this.bodyFont);
                addItem(16, 0, getText(0xF), null, -1, this.bodyFont);
                addItem(16, 1, sub1, null, -1, this.bodyFont);
                return build();

            case 0: {
                addItem(0, 1, null, -2, -3, this.softKeyLeft, this.confirmLabel, this.bodyFont);
                // Inclusive bound: six level names, so LEVEL_NAMES must hold at least 6 entries.
                for (int i = 0; i <= 5; i++) {
                    addItem(14, i, AssetLoader.LEVEL_NAMES[i], null, -1, this.bodyFont);
                }
                return build();
            }

            case 1:
                addItem(1, 16, null, -2, -1, this.backLabel, this.downKeyLabel, this.bodyFont);
                addItem(1, 0, getText(65857), null, -1, this.smallFont);
                return build();

            case 3:
                addItem(3, 5, null, -3, -3, this.hintText,
                        this.confirmLabel, this.bodyFont);

                // With flagToggled unset the line is still added, with empty text, so the item
                // count stays the same.
                if (!this.flagToggled) {
                    addItem(3, 0, new char[0], null, -1, this.baseFont);
                } else {
                    addItem(3, 0, getText(13), null, -1, this.baseFont);
                }
                scr = build();
                scr.setDelay(600);
                scr.setDuration(10000);
                return scr;

            case 4: {
                backgroundImage = null;

                // Demo mode shows a different description text.
                int descIdx = this.demoMode ? 65924 : 0x10;
                
                addItem(4, 1, getText(descIdx), -2, 0x000D,
                        this.softKeyLeft, this.creditsText, this.bodyFont);
                // Shown only outside demo mode and with a non-empty buyUrl. buyUrl must not be
                // null here, since its length is read.
                if (!this.demoMode && this.buyUrl.length != 0) {
                    addItem(4, 0, getText(0x3E), null, -1, this.bodyFont);
                }
                addItem(4, 1, getText(65862), null, -1, this.bodyFont);
                if (!this.demoMode) {
                    addItem(4, 2,
                            getText(65861),
                            null,
                            (this.buyUrl.length == 0) ? -1 : 0x000F,
                            this.bodyFont);
                }
                if (!this.demoMode) {
                    addItem(4, 5, getText(0xF8),
                            null, 0x0017, this.bodyFont);
                }
                addItem(4, 8, getText(0x3F),
                        null, -1, this.bodyFont);
                addItem(4, 3, getText(0x22),
                        null, 0x0005, this.bodyFont);

                // Buy-setup flag and URL check
                boolean menuAllowed = false;
                {
                    // The buy entry needs three things. The buy-setup property must exist, and it
                    // must contain "exit" in states 0x1C, or 0x1D with mode other than 4, or
                    // "menu" otherwise. The URL property for urlKeys[AssetLoader.urlIndex] must
                    // also be non-empty. The same check appears twice in case 0x1C and must stay
                    // in step.
                    String buyStr = ((javax.microedition.midlet.MIDlet) AppMidlet.instance)
                            .getAppProperty("C2M-BuySetup");
                    if (buyStr != null) {
                        String filter = (((this.state == 0x1D) && (this.mode != 4))
                                || (this.state == 0x1C)) ? "exit" : "menu";
                        if (buyStr.indexOf(filter) != -1) {
                            String urlVal = ((javax.microedition.midlet.MIDlet) AppMidlet.instance)
                                    .getAppProperty("C2M-URL-" + urlKeys[AssetLoader.urlIndex]);
                            if (urlVal != null && urlVal.length() != 0) {
                                menuAllowed = true;
                            }
                        }
                    }
                }

                if (menuAllowed) {
                    addItem(4, 4, this.getBuyLabel(),
                            null, 0x0007, this.bodyFont);
                }

                addItem(4, 6, getText(0x1F),
                        null, 0x0008, this.bodyFont);
                addItem(4, 7, getText(0x20),
                        null, 0x000D, this.bodyFont);

                scr = build();
                // tier takes nextTier only after the screen is built.
                this.tier = this.nextTier;
                return scr;
            }

            case 5: {
                addItem(5, 1, getText(0x22),
                        -2, 0x0004, this.softKeyLeft, this.confirmLabel, this.bodyFont);
                addItem(5, 0, getText(0x15),
                        null, 0x000E, this.bodyFont);
                {
                    char[] musicLbl = (!this.musicOn) ? getText(65918)
                                                      : getText(65916);
                    addItem(5, 1, musicLbl, null, -1, this.bodyFont);
                }
                {
                    char[] sfxLbl = getText(0x2E);
                    // The state text follows isEnabled(1) at build time. A rebuild is needed to
                    // show a change.
                    char[] sfxState = isEnabled(1) ? getText(0x2C) : getText(0x2D);
                    addItem(5, 2,
                            sfxLbl, new char[][]{ sfxState }, -1,
                            this.bodyFont);
                }
                {
                    char[] screenLbl;
                    // The screen option text follows flagEnabled at build time.
                    if (this.flagEnabled) {
                        screenLbl = getText(65909);
                    } else {
                        screenLbl = getText(65910);
                    }
                    addItem(5, 4,
                            getText(65908),
                            new char[][]{ screenLbl }, -1,
                            this.bodyFont);
                }
                addItem(5, 5, getText(0x13),
                        null, 0x002A, this.bodyFont);
                return build();
            }

            case 7:
                addItem(7, 0x10, null, -1, 0x0004,
                        this.backLabel, this.downKeyLabel, this.bodyFont);
                addItem(7, 0, getText(14),
                        null, -1, this.smallFont);
                return build();

            case 8:
                return buildMenu(screenState, 0x0004);

            case 9:
            case 0xA:
                return buildMenu(screenState, 0x0008);

            case 0xB:
                return buildSubMenu(screenState, 0x0008);

            case 0xC: {
                String appName = ((javax.microedition.midlet.MIDlet)
                        AppMidlet.instance).getAppProperty("MIDlet-Name");
                // Each missing MIDlet property gets a placeholder, so toCharArray is never called
                // on null.
                if (appName == null) appName = "??";
                String appVer = ((javax.microedition.midlet.MIDlet)
                        AppMidlet.instance).getAppProperty("MIDlet-Version");
                if (appVer == null) appVer = "?.?.?";
                String appVendor = ((javax.microedition.midlet.MIDlet)
                        AppMidlet.instance).getAppProperty("MIDlet-Vendor");
                if (appVendor == null) appVendor = "??";
                char[][] infoArgs = new char[][] {
                    appName.toCharArray(),
                    appVer.toCharArray(),
                    appVendor.toCharArray()
                };
                // The name, version and vendor fill the argument slots of the info text.
                return buildInfoMenu(
                        12, 9, 8, 65860, infoArgs,
                        getText(0x21));
            }

            case 0xD:
                addItem(0xD, 0x10, null, -1, 0x0004,
                        this.backLabel, this.downKeyLabel, this.bodyFont);
                addItem(0xD, 0, getText(0x12),
                        null, -1, this.smallFont);
                return build();

            case 0xE: {
                addItem(0xE, 1, getText(0x15),
                        -2, 0x0005, this.softKeyLeft, this.confirmLabel, this.bodyFont);
                // Same six level rows as state 0, under id 0xE.
                for (int i = 0; i <= 5; i++) {
                    addItem(0xE, i, AssetLoader.LEVEL_NAMES[i], null, -1, this.bodyFont);
                }
                return build();
            }

            case 0xF:
                addItem(0xF, 0x10, null, -1, 0x0004,
                        this.backLabel, this.downKeyLabel, this.bodyFont);
                addItem(0xF, 0, getText(65863),
                        null, -1, this.smallFont);
                return build();

            case 18:
            case 19: {
                boolean isFirst = (screenState == 18);
                char[] label = isFirst
                        ? getText(65865)
                        : getText(63);
                addItem(screenState, 0x0B,
                        label,
                        isFirst ? -2 : -3,
                        -1,
                        isFirst ? this.softKeyLeft : null, this.confirmLabel, this.bodyFont);
                // This row is added under id 18 for both screen 18 and screen 19.
                addItem(18, 0,
                        getText(97 + this.tier),
                        null, -1, this.bodyFont, false);
                this.tierFlag = false;
                addItem(screenState, 1,
                        getText(139 + this.tier),
                        null, -1, this.baseFont, false);

                char[][] tierArgs = new char[1][];
                int tierIndex = this.tier;
                // Text id is the base plus the tier value. For example, a value of 2 gives 65871.
                tierArgs[0] = getText(65869 + GameScreen.getTierValue(tierIndex, 1));
                addItem(screenState, 2,
                        getText(65892),
                        tierArgs, -1, this.titleFont, false);
                tierArgs[0] = getText(65883 + GameScreen.getTierValue(tierIndex, 2));
                addItem(screenState, 3,
                        getText(65893),
                        tierArgs, -1, this.titleFont, false);
                // The fourth tier value is shown as a plain number.
                tierArgs[0] = Integer.toString(GameScreen.getTierValue(tierIndex, 4)).toCharArray();
                addItem(screenState, 4,
                        getText(65895),
                        tierArgs, -1, this.titleFont, false);
                scr = build();
                // Focus starts on the first item, with the range set to 0..1.
                scr.setFocus(0);
                scr.setRange(0, 1);
                return scr;
            }

            case 17: {
                addItem(17, 2,
                        null,
                        -2, -3, this.hintText, this.confirmLabel, this.bodyFont);
                addItem(17, 0, getText(0x11),
                        null, -1, this.smallFont);
                return build();
            }

            case 20: {
                // Loaded again on every build of this screen.
                this.standings = AssetLoader.load("/standings.uspac", "/standings.png");
                char[][] perfArgs = new char[2][];
                addItem(20, 0x11,
                        getText(65868), -2, 0x0004,
                        this.hintText, this.confirmLabel, this.bodyFont);
                {
                    addItem(20, 0,
                            getNameChars(this.nextTier),
                            null, -1, this.smallFont);
                    // Arguments are the selection and the fixed total 18.
                    perfArgs[0] = Integer.toString(this.selection).toCharArray();
                    perfArgs[1] = Integer.toString(18).toCharArray();
                    addItem(20, 1,
                            getText(65903),
                            perfArgs, -1, this.smallFont);
                    // Same title rule as screen 21/22: 0x43 plus the encodedTitles entry.
                    perfArgs[0] = getText(0x43 + encodedTitles[this.selection]);
                    addItem(20, 2,
                            getText(65904),
                            perfArgs, -1, this.smallFont);
                    // Rank is shown 1-based.
                    perfArgs[0] = Integer.toString(this.getRank() + 1).toCharArray();
                    addItem(20, 3,
                            getText(65906),
                            perfArgs, -1, this.smallFont);
                }
                scr = build();
                scr.setFocus(0);
                scr.setRange(0, 1);
                return scr;
            }

            case 21:
            case 22: {
                // Only state 22 copies the current selection. State 21 shows whatever
                // lastSelection already holds.
                if (screenState == 22) {
                    this.lastSelection = this.selection;
                }
                // The left soft key is dropped only in demo mode, when the shown entry is not the
                // current one.
                boolean showDisp = this.demoMode
                        && (this.lastSelection != currentIndex());

                char[] dispName = getText(this.hasBonus ? 65867 : 65866);
                addItem(screenState, 0xB,
                        dispName,
                        showDisp ? -1 : -2,
                        -1,
                        showDisp ? null : this.softKeyLeft, this.confirmLabel, this.bodyFont);

                // Counts stat rows after the name row, which is row 0. It is always 2 once the
                // stats are added. With a bonus the rows are page and rate; without, they are rate
                // and the first frame value.
                int statIdx = 0;
                // Also drives the title text offset and the frame values below.
                short surfMeta = encodedTitles[this.lastSelection];
                addItem(screenState, 0,
                        getText(0x43 + surfMeta),
                        null, -1, this.bodyFont, false);

                char[][] perfArgs = new char[2][];

                if (this.hasBonus) {
                    statIdx++;
                    this.refresh();
                    // refresh() runs first so currentPage is current. The page is shown 1-based
                    // out of 10.
                    perfArgs[0] = Integer.toString(currentPage + 1).toCharArray();
                    perfArgs[1] = Integer.toString(10).toCharArray();
                    addItem(screenState, 1,
                            getText(65902),
                            perfArgs, -1, this.smallFont, false);
                }

                perfArgs[0] = formatNumber(this.rates[this.lastSelection], this.formatMode, false);
                // Screens 128 pixels wide or less get a different rate label.
                if (this.screenWidth > 128) {
                    addItem(screenState, statIdx + 1,
                            getText(65900),
                            perfArgs, -1, this.smallFont, false);
                } else {
                    addItem(screenState, statIdx + 1,
                            getText(65925),
                            perfArgs, -1, this.smallFont, false);
                }
                statIdx++;

                if (this.hasBonus && statIdx < 2 && this.screenWidth > 128) {
                    int bonus = this.bonuses[this.lastSelection] != 0
                            ? this.bonuses[this.lastSelection]
                            : (this.rates[this.lastSelection] * 100 / 100);
                    perfArgs[0] = formatNumber(bonus, this.formatMode, false);
                    addItem(screenState, statIdx + 1,
                            getText(65901),
                            perfArgs, -1, this.smallFont, false);
                    statIdx++;
                }

                if (statIdx < 2) {
                    perfArgs[0] = Integer.toString(getFrameValue(
                            surfMeta, 0)).toCharArray();
                    addItem(screenState, statIdx + 1,
                            getText(65898),
                            perfArgs, -1, this.smallFont, false);
                    statIdx++;
                }

                if (statIdx < 2 && this.screenWidth > 128) {
                    perfArgs[0] = Integer.toString(getFrameValue(
                            surfMeta, 1)).toCharArray();
                    addItem(screenState, statIdx + 1,
                            getText(65899),
                            perfArgs, -1, this.smallFont, false);
                    statIdx++;
                }

                // Screen 0x15 (21) lists the two action texts in the other order.
                if (screenState != 0x15) {
                    addItem(screenState, statIdx + 1,
                            getText(0x5E),
                            null, -1, this.bodyFont);
                    addItem(screenState, statIdx + 2,
                            getText(0x60),
                            null, -1, this.bodyFont);
                } else {
                    addItem(screenState, statIdx + 1,
                            getText(0x5F),
                            null, -1, this.bodyFont);
                    addItem(screenState, statIdx + 2,
                            getText(0x5E),
                            null, -1, this.bodyFont);
                }
                scr = build();
                // The stats end at row 2, so focus starts on row 3 and the range is setRange(3,
                // 5), covering the two action rows.
                scr.setFocus(statIdx + 1);
                scr.setRange(statIdx + 1, statIdx + 2 + 1);
                return scr;
            }

            case 0x17: {
                addItem(0x17, 1,
                        getText(0xF8),
                        -2, 0x0004, this.softKeyLeft, this.confirmLabel, this.bodyFont);
                addItem(0x17, 0,
                        getText(0xF8),
                        null, 0x0018, this.bodyFont, false);
                addItem(0x17, 1,
                        getText(0xF5),
                        null, 0x0019, this.bodyFont);
                addItem(0x17, 2,
                        getText(65911),
                        null, 0x001B, this.bodyFont);
                // Reset on every build. Screen 0x18 uses it to pick its text ids and label
                // arguments.
                this.selectedIndex2 = 0;
                scr = build();
                return scr;
            }

            case 0x18:
                // Cleared on each build of this screen.
                this.dirty = false;
                addItem(0x18, 0xB,
                        getText(0xF8),
                        -2, -1, null, this.confirmLabel, this.bodyFont);
                addItem(0x18, 0,
                        getText(0x113 + this.selectedIndex2),
                        this.labelsFor(this.selectedIndex2, false), -1, this.bodyFont, false);
                addItem(0x18, 1,
                        getText(0x101 + this.selectedIndex2),
                        this.labelsFor(this.selectedIndex2, true), -1, this.smallFont, false);
                // Loaded on first use only and kept for later builds of this screen.
                if (this.achievements == null) {
                    this.achievements = AssetLoader.load(
                            "/HudElements.uspac", "/achievements.png");
                }
                this.paintScreen(null, null, this.bounds, true, false);
                {
                    // Wrap width is the area width less a scale(5) margin on each side. A further
                    // 2 * scale(4) comes off in the wrapLines call.
                    int descW = this.bounds[2] - 2 * scale(5);
                    // One pixel of spacing per line. With a font line height of 10, four wrapped
                    // rows take 4 * 11 = 44.
                    int lineH = this.smallFont.getLineHeight() + 1;
                    int maxH = 0;
                    // Covers all 0x12 (18) descriptions, ids 0x101 to 0x112, so the height does
                    // not change as selectedIndex2 moves.
                    for (int i = 0; i < 0x12; i++) {
                        char[] txt = getText(0x101 + i);
                        int rowsCount = BaseCanvas.wrapLines(this.smallFont, txt,
                                descW - 2 * scale(4), this.labelsFor(i, true)).length;
                        int h = rowsCount * lineH;
                        if (h > maxH) maxH = h;
                    }
                    this.contentHeight = maxH;
                }
                return build();

            case 0x19:
            case 0x1A: {
                // Cleared on each build, as in screen 0x18.
                this.dirty = false;
                boolean hasTarget = (screenState != 0x1A);
                char[] title;
                if (screenState == 0x1A) {
                    title = this.hintText;
                } else {
                    title = null;
                }
                // Only screen 0x19 gets target 0x17 and the confirm label. Screen 0x1A shows the
                // hint text with no confirm label.
                addItem(screenState, 0xB, getText(0xF5),
                        -2,
                        hasTarget ? 0x17 : -1,
                        title,
                        (screenState == 0x1A) ? null : this.confirmLabel, this.bodyFont);
                // Text id counts back from 0xB0 by the rows left after thresholdIndex. For
                // example, with 10 thresholds and thresholdIndex 3, it is 0xB0 - (10 - 7) = 0xAD.
                int thresholdVal = 0xB0 - (10 - (GameScreen.levelThresholds.length - this.thresholdIndex));
                // True when the level found for levelValue is still below thresholdIndex. That
                // picks text 0xF7 over 0xF6 below.
                boolean remaining = GameScreen.findLevel(this.levelValue) < this.thresholdIndex;
                addItem(screenState, 0,
                        getText(thresholdVal),
                        null, -1, this.bodyFont, false);
                {
                    char[][] args = new char[2][];
                    args[0] = getText(thresholdVal);
                    // Gap to the selected threshold, turned into text by string concatenation. It
                    // goes negative once levelValue is past that threshold.
                    args[1] = (GameScreen.levelThresholds[this.thresholdIndex] - this.levelValue + "").toCharArray();
                    addItem(screenState, 1,
                            getText(remaining ? 0xF7 : 0xF6),
                            args, -1, this.smallFont, false);
                }
                // Runs before the measuring block, which reads the area width from bounds[2].
                this.paintScreen(null, null, this.bounds, true, false);
                {
                    int descW = this.bounds[2] - 2 * scale(5);
                    int lineH = this.smallFont.getLineHeight() + 1;
                    int maxH = 0;
                    char[] txt;
                    // Measures every one of the 10 threshold rows against both texts 0xF6 and
                    // 0xF7. contentHeight is then the tallest possible block, not just the shown
                    // one.
                    for (int i = 0; i < 10; i++) {
                        char[][] args = new char[2][];
                        // Same id rule as thresholdVal, by row: i = 0 gives 0xA6 and i = 9 gives
                        // 0xAF.
                        args[0] = getText(0xB0 - (10 - i));
                        args[1] = (GameScreen.levelThresholds[i] - this.levelValue + "").toCharArray();
                        for (int which = 0xF6; which <= 0xF7; which++) {
                            txt = BaseCanvas.getText(which);
                            int rowsCount = BaseCanvas.wrapLines(this.smallFont, txt,
                                    descW - 2 * scale(4), args).length;
                            int h = rowsCount * lineH;
                            if (h > maxH) maxH = h;
                        }
                    }
                    this.contentHeight = maxH;
                }
                return build();
            }

            case 0x1B:
                addItem(0x1B, 14,
                        getText(65911),
                        -1, 0x0017, null, this.confirmLabel, this.bodyFont);
                char[][] statArgs = new char[1][];
                addItem(screenState, 0, getText(65912), null, -1, this.smallFont);
                statArgs[0] = Integer.toString(this.statOne).toCharArray();
                addItem(screenState, 1,
                        "$0".toCharArray(),
                        statArgs, -1, this.smallFont);
                // Empty-text rows split the three stat groups.
                addItem(screenState, 2, "".toCharArray(), null, -1, this.smallFont);
                addItem(screenState, 3, getText(65913), null, -1, this.smallFont);
                statArgs[0] = Integer.toString(this.statTwo).toCharArray();
                addItem(screenState, 4, "$0".toCharArray(), statArgs, -1, this.smallFont);
                addItem(screenState, 5, "".toCharArray(), null, -1, this.smallFont);
                addItem(screenState, 6, getText(65914), null, -1, this.smallFont);
                statArgs[0] = Integer.toString(this.statThree).toCharArray();
                addItem(screenState, 7, "$0".toCharArray(), statArgs, -1, this.smallFont);
                return build();

            case 0x1C: {
                boolean showRestart = false;
                {
                    String buyStr = ((javax.microedition.midlet.MIDlet) AppMidlet.instance)
                            .getAppProperty("C2M-BuySetup");
                    if (buyStr != null) {
                        String filter = (((this.state == 0x1D) && (this.mode != 4))
                                || (this.state == 0x1C)) ? "exit" : "menu";
                        if (buyStr.indexOf(filter) != -1) {
                            String urlVal = ((javax.microedition.midlet.MIDlet) AppMidlet.instance)
                                    .getAppProperty("C2M-URL-" + urlKeys[AssetLoader.urlIndex]);
                            if (urlVal != null && urlVal.length() != 0) {
                                showRestart = true;
                            }
                        }
                    }
                }

                // Both bar entries use -1 when a buy URL is set and -3 when not.
                if (showRestart) {
                    addItem(0x1C, 5, null,
                            -1, -1, this.backLabel, this.downKeyLabel, this.bodyFont);
                } else {
                    addItem(0x1C, 5, null,
                            -3, -3, this.backLabel, this.downKeyLabel, this.bodyFont);
                }
                {
                    // Only whether url is set and non-empty is used; the value itself is not
                    // passed on.
                    String url = null;

                    boolean showBuyUrl = false;
                    {
                        String buyStr = ((javax.microedition.midlet.MIDlet) AppMidlet.instance)
                                .getAppProperty("C2M-BuySetup");
                        if (buyStr != null) {
                            String filter = (((this.state == 0x1D) && (this.mode != 4))
                                    || (this.state == 0x1C)) ? "exit" : "menu";
                            if (buyStr.indexOf(filter) != -1) {
                                url = ((javax.microedition.midlet.MIDlet) AppMidlet.instance)
                                        .getAppProperty("C2M-URL-" + urlKeys[AssetLoader.urlIndex]);
                                if (url != null && url.length() != 0) {
                                    showBuyUrl = true;
                                }
                            }
                        }
                    }

                    if (showBuyUrl) {
                        // The line is added only when a buy URL exists, and its text is empty.
                        addItem(0x1C, 0,
                                new char[0], null, -1, this.baseFont);
                    }
                }
                scr = build();
                // Delay and duration apply only before ready is set.
                if (!this.ready) {
                    scr.setDelay(600);
                    scr.setDuration(5000);
                }
                return scr;
            }

            case 42:
                addItem(42, 0x10,
                        getText(0x13), -1, -1,
                        this.backLabel, this.downKeyLabel,
                        this.bodyFont);
                addItem(5, 0,
                        getText(0x14),
                        null, -1, this.smallFont);
                return build();

            default:
                return null;
        }
    }

}
