package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameMenu extends BaseScreen
        implements Runnable, PlayerListener {

    protected boolean listReady;
    protected boolean dirty;
    private int scrollOffset;
    private int scrollTarget;
    private BitmapFont textFont;
    private BitmapFont counterFont;
    private BitmapFont defaultStyle;
    private char[] selectLabel;
    private char[] backLabel;
    private char[] footerText;
    private char[] yesLabel;
    private char[] noLabel;
    private char[] exitLabel;
    private char[] deleteLabel;
    private char[] playerName;
    // Tallest wrapped text block, in pixels, among the entries of a scrolling screen.
    private int contentHeight;
    private int scrollLimit;
    private BitmapFont accentStyle;
    Image backgroundImage;
    boolean promptVisible;
    int achievementIndex;

    // Creates a layout for the selected screen.
    protected final BitmapFont buildLayout(int screenId) {
        // Only the main menu (case 4) assigns this, choosing its title text.
        int titleId;
        // Stays null for any id handled by the default branch, so callers get null for unknown
        // screens.
        BitmapFont rootPanel = null;

        // Screen id selects which layout is used.
        switch (screenId) {
            // A two-button screen with yesLabel and noLabel as soft keys and one line of body
            // text.
            case 15:
                beginScreen(15, 16, null, -1, 4,
                        yesLabel, noLabel, defaultStyle);

                addItem(15, 0,
                        GameCanvas.getText(65863),
                        null, -1, textFont);

                rootPanel = buildPanel();
                break;

            // The body entry is added in both branches, so item 0 exists whether or not the prompt
            // is visible; only its text differs.
            case 3:

                beginScreen(3, 5, null, -3, -3,
                        selectLabel, backLabel, defaultStyle);
                if (!promptVisible) {
                    addItem(3, 0, new char[0], null, -1, accentStyle);
                } else {

                    addItem(3, 0,
                            GameCanvas.getText(13),
                            null, -1, accentStyle);
                }

                rootPanel = buildPanel();

                // These delay bounds are set only on this screen and on screen 28 when no notice
                // is pending.
                rootPanel.setMinDelay(600);
                rootPanel.setMaxDelay(10000);
                break;


            // Paged list with 8 as its size argument; the list cases below pass 8 or 4 to the
            // non-paged builder.
            case 11:
                rootPanel = buildPagedListScreen(screenId, 8);

                break;
            // Screen 9 falls through to 10 and gets the identical list layout.
            case 9:

            case 10:
                rootPanel = buildListScreen(screenId, 8);

                break;
            case 8:
                rootPanel = buildListScreen(screenId, 4);
                break;

            // The fifth argument of these entries (24, 25, 27) matches ids of cases in this
            // method; entries without such an id pass -1.
            case 23:
                beginScreen(23, 1,
                        GameCanvas.getText(248),
                        -2, 4,
                        footerText, backLabel, defaultStyle);


                addItemFlagged(23, 0,
                        GameCanvas.getText(248),
                        null, 24, defaultStyle, false);


                addItem(23, 1,
                        GameCanvas.getText(245),
                        null, 25, defaultStyle);


                addItem(23, 2,
                        GameCanvas.getText(65911),
                        null, 27, defaultStyle);

                // Restarts screen 24 at entry 0 each time this screen is rebuilt.
                achievementIndex = 0;
                rootPanel = buildPanel();

                break;

            case 24:
                // Cleared whenever this screen is rebuilt, as screens 25 and 26 also do.
                listReady = false;
                beginScreen(24, 11,
                        GameCanvas.getText(248),
                        -2, -1,
                        null, backLabel, defaultStyle);

                // The same index offsets two text tables (275+ and 257+) and picks the matching
                // detail arguments, so achievementIndex must stay inside both ranges.
                int origIndex = achievementIndex;
                addItemFlagged(24, 0,
                        GameCanvas.getText(275 + origIndex),
                        getDetail(origIndex, false),
                        -1, defaultStyle, false);

                addItemFlagged(24, 1,
                        GameCanvas.getText(257 + origIndex),
                        getDetail(origIndex, true),
                        -1, textFont, false);
                // Loaded on first use and kept in hudImage, so later rebuilds reuse it.
                if (hudImage == null) {
                    hudImage = BitmapFont.load("/HudElements.uspac",
                            "/achievements.png");
                }
                // Called before panelBounds is read below; index 2 of panelBounds is then used as
                // the panel width.
                renderScreen(null, null, panelBounds, true, false);

                // Usable width is the panel width minus five scaled units on each side; wrapping
                // below removes another four scaled units per side.
                int inset = panelBounds[2] - scale(5) * 2;
                int blockHeight = 0;
                // One pixel is added between lines. With a line height of 10, each wrapped line
                // counts as 11 pixels.
                int lineStep = textFont.getLineHeight() + 1;
                // Measures all 18 entries, not only the shown one. If the longest wraps to 4 lines
                // at a 10-pixel font, blockHeight ends as 4 × 11 = 44.
                for (int entry = 0; entry < 18; entry++) {
                    int lines = GameCanvas.wrapText(textFont,
                            GameCanvas.getText(257 + entry), inset - scale(4) * 2,
                            getDetail(entry, true)).length;
                    blockHeight = Math.max(blockHeight,
                            lines * lineStep);
                }

                // Storing the maximum gives every entry of this screen the same height value,
                // whichever one is being shown.
                contentHeight = blockHeight;
                rootPanel = buildPanel();

                break;


            // Screen 26 shows selectLabel with no lower label and heading -1. Screen 25 shows
            // backLabel and passes 23 as its heading.
            case 25:
            case 26:
                listReady = false;
                int heading = screenId == 26 ? -1 : 23;

                char[] left = GameCanvas.getText(245);

                char[] footerTop = screenId == 26 ? selectLabel : null;
                char[] footerBody = screenId == 26 ? null : backLabel;
                beginScreen(screenId, 11,
                        left, -2, heading,
                        footerTop, footerBody, defaultStyle);

                // tier must be below thresholds.length because it indexes thresholds below. With
                // 10 thresholds and tier 3, maxTier is 10 − 7 = 3 and textId is 0xB0 − 3 = 173.
                int maxTier = 10 - (GameCanvas.thresholds.length - tier);
                int textId = 0xB0 - maxTier;

                // Compares how many thresholds lie below currentValue with the tier; the result
                // picks the body text at 0xF7 or 0xF6.
                boolean needMore = GameCanvas.countBelow(currentValue) < tier;

                addItemFlagged(screenId, 0,
                        GameCanvas.getText(textId),
                        null, -1, defaultStyle, false);

                char[][] args = new char[2][];
                args[0] = GameCanvas.getText(textId);
                // The second argument is the gap to the tier's threshold as decimal text. A
                // threshold of 500 with currentValue 320 gives "180".
                args[1] = (new StringBuffer()).append("").append(
                        GameCanvas.thresholds[tier] - currentValue).toString().toCharArray();

                int bodyKey = needMore ? 0xF7 : 0xF6;
                addItemFlagged(screenId, 1,
                        GameCanvas.getText(bodyKey),
                        args, -1, textFont, false);

                renderScreen(null, null, panelBounds, true, false);

                inset = panelBounds[2] - scale(5) * 2;
                lineStep = textFont.getLineHeight() + 1;
                int maxHeight = 0;
                // Wraps both body texts (0xF6 and 0xF7) for each of the 10 tiers with their own
                // arguments, so thresholds needs at least 10 entries. The tallest result goes to
                // contentHeight.
                for (int t = 0; t < 10; t++) {
                    int k = 0xF6;
                    char[][] lineArgs = new char[2][];
                    lineArgs[0] = GameCanvas.getText(0xB0 - (10 - (GameCanvas.thresholds.length - t)));
                    lineArgs[1] = (new StringBuffer()).append("").append(
                            GameCanvas.thresholds[t] - currentValue).toString().toCharArray();

                    for (; k <= 0xF7; k++) {
                        int lines = GameCanvas.wrapText(textFont,
                                GameCanvas.getText(k), inset - scale(4) * 2,
                                lineArgs).length;
                        maxHeight = Math.max(maxHeight, lines * lineStep);
                    }

                }

                contentHeight = maxHeight;
                rootPanel = buildPanel();

                break;

            case 16:

                // Starts from nameBuf itself; only when the name is not valid is a copy built with
                // a trailing underscore.
                char[] nameText = nameBuf;
                if (!isNameValid())
                    nameText = concat(nameText, new char[]{'_'});


                // With an empty name the screen uses flags -3, no upper label and backLabel. Once
                // a character exists it uses flags -1, selectLabel and deleteLabel.
                int subtitleFlags = nameBuf.length != 0 ? -1 : -3;
                char[] subtitleText = nameBuf.length == 0 ? null : selectLabel;
                char[] detailText = nameBuf.length == 0 ? backLabel : deleteLabel;



                beginScreen(16, 3, null, subtitleFlags, -1,
                        subtitleText, detailText, defaultStyle);

                addItem(16, 0,
                        GameCanvas.getText(15),
                        null, -1, defaultStyle);

                addItem(16, 1, nameText, null, -1, defaultStyle);
                rootPanel = buildPanel();
                break;

            // Yes/no screen with flags -2 and one body line in textFont.
            case 1:
                beginScreen(1, 16, null, -2, -1,
                        yesLabel, noLabel, defaultStyle);
                addItem(1, 0, GameCanvas.getText(65857),
                        null, -1, textFont);
                rootPanel = buildPanel();
                break;

            // Single-entry screen with select and back labels.
            case 17:
                beginScreen(17, 2, null, -2, -3,
                        selectLabel, backLabel, defaultStyle);


                addItem(17, 0,
                        GameCanvas.getText(17),
                        null, -1, textFont);

                rootPanel = buildPanel();
                break;


            // Yes/no screens 7 and 13 share the same flags and soft keys and differ only in body
            // text.
            case 7:
                beginScreen(7, 16, null, -1, 4,
                        yesLabel, noLabel, defaultStyle);


                addItem(7, 0, GameCanvas.getText(14),
                        null, -1, textFont);


                rootPanel = buildPanel();
                break;

            case 13:
                beginScreen(13, 16, null, -1, 4,
                        yesLabel,
                        noLabel, defaultStyle);

                addItem(13, 0, GameCanvas.getText(18), null, -1, textFont);
                rootPanel = buildPanel();
                break;


            // Yes/no screen that, unlike the others, passes a title text to beginScreen.
            case 42:
                beginScreen(42, 16, GameCanvas.getText(19),
                        -1, -1, yesLabel, noLabel, defaultStyle);
                addItem(5, 0,
                        GameCanvas.getText(20),
                        null, -1, textFont);


                rootPanel = buildPanel();
                break;


            case 12:
                // The three arguments are the application's name, version and vendor read from its
                // descriptor properties.
                char[][] aboutArgs = new char[3][];

                String s = ((MIDlet) AppContext.midlet).getAppProperty("MIDlet-Name");
                // A missing property is replaced by a placeholder so no argument slot is null when
                // the row is built.
                if (s == null) s = "??";
                aboutArgs[0] = s.toCharArray();

                s = ((MIDlet) AppContext.midlet).getAppProperty("MIDlet-Version");
                if (s == null) s = "?.?.?";
                aboutArgs[1] = s.toCharArray();

                s = ((MIDlet) AppContext.midlet).getAppProperty("MIDlet-Vendor");
                if (s == null) s = "??";
                aboutArgs[2] = s.toCharArray();
                rootPanel = buildTitledRow(12, 9, 8, 65860,
                        aboutArgs, GameCanvas.getText(33));


                break;


            case 28:
                // The buy entry is shown only when the JAD enables it here and names a URL.
                boolean buyAvailable = false;
                String setup = ((MIDlet) AppContext.midlet).getAppProperty("C2M-BuySetup");
                if (setup != null) {
                    String place;
                    // && binds tighter than ||, so the place is "exit" when this is screen 28, or
                    // screen 29 reached from a screen other than 4. Otherwise it is "menu".
                    if (currentScreen == 29 && previousScreen != 4 || currentScreen == 28)
                        place = "exit";
                    else
                        place = "menu";
                    // The buy-setup property only has to contain the place word somewhere; indexOf
                    // does the match.
                    buyAvailable = setup.indexOf(place) != -1;
                    if (buyAvailable) {
                        // The URL property name ends with the suffix at
                        // urlSuffixes[BitmapFont.urlIndex]. A missing or empty value turns the buy
                        // entry off.
                        String url = ((MIDlet) AppContext.midlet).getAppProperty("C2M-URL-" + GameCanvas.urlSuffixes[BitmapFont.urlIndex]);
                        buyAvailable = url != null;
                        buyAvailable = buyAvailable && url.length() != 0;
                    }
                }
                // The two flag values passed to beginScreen depend on whether the buy entry is
                // available: -3 without it, -1 with it.
                if (!buyAvailable)
                    beginScreen(28, 5, null, -3, -3,
                            yesLabel, noLabel, defaultStyle);
                else
                    beginScreen(28, 5, null, -1, -1,
                            yesLabel, noLabel, defaultStyle);


                // The same property test runs again to decide whether item 0 is added, so both
                // results come from identical inputs.
                boolean buyShown = false;
                setup = ((MIDlet) AppContext.midlet).getAppProperty("C2M-BuySetup");
                if (setup != null) {
                    String place;
                    if (currentScreen == 29 && previousScreen != 4 || currentScreen == 28)
                        place = "exit";
                    else
                        place = "menu";
                    buyShown = setup.indexOf(place) != -1;
                    if (buyShown) {
                        String url = ((MIDlet) AppContext.midlet).getAppProperty("C2M-URL-" + GameCanvas.urlSuffixes[BitmapFont.urlIndex]);
                        buyShown = url != null;
                        buyShown = buyShown && url.length() != 0;
                    }
                }
                if (buyShown) {
                    char[] urlName = new char[0];
                    addItem(28, 0, urlName, null,
                            -1, accentStyle);
                }

                rootPanel = buildPanel();

                // The delay bounds are applied only while hasNotice is false.
                if (!hasNotice) {
                    rootPanel.setMinDelay(600);
                    rootPanel.setMaxDelay(5000);
                }

                break;


            case 18:


            case 19:
                // Screen 19 uses text 63 with flags −3 and no upper label; screen 18 uses its own
                // title with flags −2 and footerText.
                boolean isSelect = screenId != 18;
                char[] titleText = GameCanvas.getText(isSelect ? 63 : 65865);
                int titleFlags = isSelect ? 0xFFFFFFFD : 0xFFFFFFFE;
                detailText = isSelect ? null : footerText;

                beginScreen(screenId, 11,
                        titleText, titleFlags, -1,
                        detailText, backLabel, defaultStyle);

                addItemFlagged(18, 0,
                        GameCanvas.getText(97 + mode),
                        null, -1, defaultStyle, false);

                // Cleared on every build of these two screens.
                dirty = false;

                addItemFlagged(screenId, 1,
                        GameCanvas.getText(139 + mode),
                        null, -1, accentStyle, false);
                // One single-slot argument array is refilled before each of the three counter
                // entries.
                char[][] statArgs = new char[1][];
                statArgs[0] = GameCanvas.getText(65869 + GameCanvas.combine(mode, 1));
                addItemFlagged(screenId, 2,
                        GameCanvas.getText(65892),
                        statArgs, -1, counterFont, false);

                statArgs[0] = GameCanvas.getText(65883 + GameCanvas.combine(mode, 2));
                addItemFlagged(screenId, 3,
                        GameCanvas.getText(65893),
                        statArgs, -1, counterFont, false);

                // The third counter is shown as a plain decimal number instead of a looked-up
                // text.
                statArgs[0] = Integer.toString(GameCanvas.combine(mode, 4)).toCharArray();
                addItemFlagged(screenId, 4,
                        GameCanvas.getText(65895),
                        statArgs, -1, counterFont, false);

                // Focus starts at entry 0 with range (0, 1); the method returns here instead of
                // reaching the shared return.
                BitmapFont panel = buildPanel();
                panel.setFocus(0);
                panel.setRange(0, 1);

                return panel;

            case 21:
            case 22:
                // Only screen 22 records the current level; screen 21 keeps the lastLevel stored
                // earlier.
                if (screenId == 22) {
                    lastLevel = level;
                }

                // Cash mode requires the full version and a lastLevel other than the level cap. It
                // picks flags -1 and no upper label instead of -2 with footerText.
                boolean cashMode = isFullVersion && lastLevel != getLevelCap();


                boolean hasAward = hasBonus;
                titleText = GameCanvas.getText(hasAward ? 65867 : 65866);
                titleFlags = cashMode ? 0xFFFFFFFF : 0xFFFFFFFE;
                char[] topText = cashMode ? null : footerText;

                beginScreen(screenId, 11,
                        titleText, titleFlags, -1,
                        topText, backLabel, defaultStyle);

                // The icon index for lastLevel selects both the name text (67 + icon) and the
                // stats read below.
                short ico = GameCanvas.iconTable[lastLevel];
                addItemFlagged(screenId, 0,
                        GameCanvas.getText(67 + ico),
                        null, -1, defaultStyle, false);

                char[][] infoArgs = new char[2][];
                // Counts info rows added after the title entry (item 0), so item numbers start at
                // added + 1. Rows are added only while fewer than two exist.
                int added = 0;

                if (hasAward) {
                    // updatePage runs before pageNo is read. The page is shown 1-based against a
                    // fixed total of 10, so pageNo 2 reads "3" and "10".
                    updatePage();
                    infoArgs[0] = Integer.toString(BaseScreen.pageNo + 1).toCharArray();
                    infoArgs[1] = Integer.toString(10).toCharArray();
                    addItemFlagged(screenId, added + 1, GameCanvas.getText(65902),
                            infoArgs, -1, textFont, false);

                    added++;
                }

                // The price is formatted with the shared precision. Screens 128 pixels wide or
                // narrower use a different text for the same value.
                infoArgs[0] = BaseScreen.formatValue(prices[lastLevel], precision, false);
                if (screenWidth <= 128)
                    addItemFlagged(screenId, added + 1, GameCanvas.getText(65925),
                            infoArgs, -1, textFont, false);
                else
                    addItemFlagged(screenId, added + 1, GameCanvas.getText(65900),
                            infoArgs, -1, textFont, false);

                added++;

                if (hasAward && added < 2 && screenWidth > 128) {
                    int bonusVal = bonuses[lastLevel] == 0 ?
                            (prices[lastLevel] * 100) /
                                    100 : bonuses[lastLevel];
                    infoArgs[0] = BaseScreen.formatValue(bonusVal, precision, false);
                    addItemFlagged(screenId, added + 1, GameCanvas.getText(65901),
                            infoArgs, -1, textFont, false);
                    added++;
                }

                // Trace: with an award, the page row and the price row make two, so later rows are
                // skipped. Without one, the price row and this first stat fill both slots.
                if (added < 2) {
                    infoArgs[0] = Integer.toString(GameCanvas.getStat(ico, 0)).toCharArray();
                    addItemFlagged(screenId, added + 1, GameCanvas.getText(65898),
                            infoArgs, -1, textFont, false);

                    added++;
                }

                if (added < 2 && screenWidth > 128) {
                    infoArgs[0] = Integer.toString(GameCanvas.getStat(ico, 1)).toCharArray();
                    addItemFlagged(screenId, added + 1, GameCanvas.getText(65899),
                            infoArgs, -1, textFont, false);

                    added++;
                }

                // Screen 21 lists texts 95 then 94 as its actions; screen 22 lists 94 then 96.
                if (screenId == 21) {
                    addItem(screenId, added + 1, GameCanvas.getText(95), null, -1, defaultStyle);
                    addItem(screenId, added + 2, GameCanvas.getText(94), null, -1, defaultStyle);
                } else {
                    addItem(screenId, added + 1, GameCanvas.getText(94), null, -1, defaultStyle);
                    addItem(screenId, added + 2, GameCanvas.getText(96), null, -1, defaultStyle);
                }

                panel = buildPanel();
                // Focus goes to the first action row. With two info rows that is item 3, and the
                // range is passed as (3, 5).
                panel.setFocus(added + 1);
                panel.setRange(added + 1, added + 2 + 1);
                return panel;


            case 20:
                // Loaded on every build of this screen, unlike the hudImage check above.
                standingsImage = BitmapFont.load("/standings.uspac",
                        "/standings.png");

                char[][] misc = new char[2][];

                beginScreen(20, 17,
                        GameCanvas.getText(65868),
                        -2, 4,
                        selectLabel, backLabel, defaultStyle);


                addItem(20, 0,
                        getLabelFor(selected), null, -1, textFont);

                // The second argument stays "18" for the next entry too, since only slot 0 is
                // replaced.
                misc[0] = Integer.toString(level).toCharArray();
                misc[1] = Integer.toString(18).toCharArray();
                addItem(20, 1,
                        GameCanvas.getText(65903),
                        misc, -1, textFont);


                misc[0] = GameCanvas.getText(67 + GameCanvas.iconTable[level]);
                addItem(20, 2,
                        GameCanvas.getText(65904),
                        misc, -1, textFont);

                // getPageIndex is zero-based; one is added for display.
                misc[0] = Integer.toString(getPageIndex() + 1).toCharArray();
                addItem(20, 3,
                        GameCanvas.getText(65906),
                        misc, -1, textFont);

                panel = buildPanel();
                panel.setFocus(0);
                panel.setRange(0, 1);
                return panel;

            case 27:
                beginScreen(27, 14,
                        GameCanvas.getText(65911),
                        -1, 23, null, backLabel, defaultStyle);


                // Each counter is a label entry, a "$0" entry whose single argument is the count,
                // then an empty spacer entry. Coins, gems and stars each get one group.
                char[][] cur = new char[1][];
                addItem(screenId, 0,
                        GameCanvas.getText(65912),
                        null, -1, textFont);

                cur[0] = Integer.toString(coins).toCharArray();
                addItem(screenId, 1,
                        "$0".toCharArray(),
                        cur, -1, textFont);

                addItem(screenId, 2,
                        "".toCharArray(),
                        null, -1, textFont);

                addItem(screenId, 3,
                        GameCanvas.getText(65913),
                        null, -1, textFont);

                cur[0] = Integer.toString(gems).toCharArray();
                addItem(screenId, 4,
                        "$0".toCharArray(),
                        cur, -1, textFont);

                addItem(screenId, 5,
                        "".toCharArray(),
                        null, -1, textFont);

                addItem(screenId, 6,
                        GameCanvas.getText(65914),
                        null, -1, textFont);

                cur[0] = Integer.toString(stars).toCharArray();
                addItem(screenId, 7,
                        "$0".toCharArray(),
                        cur, -1, textFont);


                rootPanel = buildPanel();
                break;

            case 5:
                beginScreen(5, 1, GameCanvas.getText(34),
                        -2, 4, footerText, backLabel, defaultStyle);

                addItem(5, 0, GameCanvas.getText(21),
                        null, 14, defaultStyle);

                // The sound entry shows one of two texts depending on soundOn. The option at item
                // 2 shows flag 1 as its argument, and the music entry does the same for musicOn.
                char[] key = !soundOn ? GameCanvas.getText(65918) : GameCanvas.getText(65916);
                addItem(5, 1, key, null, -1, defaultStyle);

                char[] optionLabel = GameCanvas.getText(46);
                key = !isFlagSet(1) ?
                        GameCanvas.getText(45) : GameCanvas.getText(44);

                char[][] text = new char[1][];
                text[0] = key;
                addItem(5, 2, optionLabel, text, -1, defaultStyle);

                key = musicOn ? GameCanvas.getText(65909) : GameCanvas.getText(65910);

                text = new char[1][];
                text[0] = key;
                // Item numbers jump from 2 to 4. Items 0 and 5 carry 14 and 42, the ids of the
                // screens for those cases.
                addItem(5, 4, GameCanvas.getText(65908), text, -1, defaultStyle);
                addItem(5, 5, GameCanvas.getText(19),
                        null, 42, defaultStyle);

                rootPanel = buildPanel();

                break;


            case 0:
                beginScreen(0, 1, null, -2, -3, footerText, backLabel, defaultStyle);
                // Adds entries 0 through 5 from BitmapFont.labels, so that array needs at least
                // six entries.
                for (int i = 0; i <= 5; i++) {
                    addItem(14, i, BitmapFont.labels[i],
                            null, -1, defaultStyle);

                }

                rootPanel = buildPanel();
                break;


            case 14:
                beginScreen(14, 1, GameCanvas.getText(21),
                        -2, 5, footerText, backLabel, defaultStyle);

                // Screen 14 shows the same six labels as screen 0 but with a title and 5 in place
                // of -3.
                for (int j = 0; j <= 5; j++) {
                    addItem(14, j, BitmapFont.labels[j],
                            null, -1, defaultStyle);

                }
                rootPanel = buildPanel();
                break;


            case 4:
                // Dropped each time the main menu is built.
                backgroundImage = null;
                titleId = 16;

                boolean full = isFullVersion;
                if (full)
                    titleId = 65924;



                beginScreen(4, 1, GameCanvas.getText(titleId),
                        -2, 13, footerText, exitLabel, defaultStyle);

                // Outside the full version, entry 0 appears only once a player name exists. Entry
                // 2 carries 15 only with a name and -1 without.
                if (!isFullVersion) {
                    if (playerName.length != 0)
                        addItem(4, 0,
                                GameCanvas.getText(62),
                                null, -1, defaultStyle);

                }

                addItem(4, 1, GameCanvas.getText(65862), null, -1, defaultStyle);

                if (!isFullVersion) {

                    char[] label = GameCanvas.getText(65861);
                    int id = (playerName.length != 0) ? 15 : -1;

                    addItem(4, 2, label, null, id, defaultStyle);
                }



                if (!isFullVersion)
                    addItem(4, 5, GameCanvas.getText(248), null, 23, defaultStyle);

                addItem(4, 8, GameCanvas.getText(63), null, -1, defaultStyle);
                addItem(4, 3, GameCanvas.getText(34),
                        null, 5, defaultStyle);



                boolean showBuy = false;
                String buySetup = ((MIDlet) AppContext.midlet).getAppProperty("C2M-BuySetup");



                if (buySetup != null) {
                    String buyPlace;


                    // The same exit/menu rule as screen 28, written with a non-short-circuit |
                    // that evaluates both comparisons.
                    boolean fromGame = currentScreen == 29;
                    fromGame = fromGame && (previousScreen != 4);

                    boolean onExit = currentScreen == 28;
                    if (fromGame | onExit)
                        buyPlace = "exit";
                    else
                        buyPlace = "menu";



                    showBuy = buySetup.indexOf(buyPlace) != -1;
                    if (showBuy) {
                        String buyUrl = ((MIDlet) AppContext.midlet).getAppProperty("C2M-URL-" + GameCanvas.urlSuffixes[BitmapFont.urlIndex]);


                        showBuy = buyUrl != null;
                        showBuy = showBuy && buyUrl.length() != 0;
                    }
                }


                // The buy entry (item 4) appears only when the place word and a non-empty URL
                // property are both found.
                if (showBuy)
                    addItem(4, 4, getExitLabel(), null, 7, defaultStyle);

                addItem(4, 6, GameCanvas.getText(31), null, 8, defaultStyle);

                addItem(4, 7, GameCanvas.getText(32), null, 13, defaultStyle);

                rootPanel = buildPanel();
                // mode is copied from selected after the panel is built; screens 18 and 19 read
                // mode for their text ids.
                mode = selected;
                break;

            // No layout is declared, so rootPanel stays null.
            default:

                break;
        }

        return rootPanel;
    }
}
