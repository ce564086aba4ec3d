/*
 * Runs a game's menu state machine and draws its menus. State ids sit on a stack; handleAction
 * reads the top state once and sends each command by that state and the selected row to showMenu,
 * enterState, popState or option and race setup. popState unwinds the stack and resets the soft
 * keys, and onNavigate and the scroll cases keep the left soft key in step with the cursor.
 * wrapText picks a wrap width for each text and screen kind from the area that renderScreen
 * reports. drawSoftKeys, drawPageDots and drawList then draw labels, page dots and scrolling text
 * with the shared icon set and fonts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Soft key labels, quickRace, trackIndex and the scroll position are shared state that
 * handleAction, onNavigate and the drawing methods all read and write.
 */
public final class GameMenu extends BaseScreen implements Runnable, PlayerListener
{
    // Navigation of menus/state machine
    private int[] stateStack;
    /**
     * Index of the current state in stateStack; popState reads the entry at stackTop and the one
     * below it.
     */
    private int stackTop;

    /**
     * Removes the top of the state stack and returns the state below it
     * 
     * @return the new top state
     */
    public final int popState()
    {
        // Cleanup of old menu
        leftSoftKey = null;
        // Checked before stackTop is decremented, so peekState sees the stack as it stands before
        // the pop.
        if (peekState() == 5 || peekState() == 4)
        {
            // Leaving state 5 or 4 marks the screen dirty and puts the pause label back on the
            // right key; any other state clears the right key.
            screenDirty = true;
            rightSoftKey = pauseLabel;
        }
        else
        {
            rightSoftKey = null;
        }
        // The post-decrement makes the first index the old top and the second the new one.
        // Example: stack [0,3,4] with stackTop 2 calls onStateChange(4, 3) and leaves stackTop at
        // 1. With stackTop 0 the second index is -1 and throws ArrayIndexOutOfBoundsException.
        onStateChange(stateStack[(stackTop--)], stateStack[stackTop]);
        refreshMenu();
        return stateStack[stackTop];
    }

    /**
     * Updates the left soft key label for some commands
     * 
     * @param caller menu issuing the command
     * @param action  command id
     */
    public final void onNavigate(BitmapFont caller, int action)
    {
        // The select label only shows while there is still room to scroll down; cases 9 to 12 of
        // handleAction clear it again once the bottom is reached.
        if (((caller.getInfo()[1] == 9) || (action == 12)) && !isAtBottom())
        {
            leftSoftKey = selectLabel;
        }
        // In a quick race, with the first row selected, the left key is hidden once trackIndex
        // passes savedTrackIndex. Either way the method returns here.
        if (((action == 22) || (action == 21)) && quickRace)
        {
            if (caller.getSelectedIndex() == 0)
            {
                if (trackIndex > savedTrackIndex)
                {
                    leftSoftKey = null;
                    return;
                }
            }
            return;
        }
        else
        {
            if (((action == 22) || (action == 21)) && (!quickRace)) {
                // Outside a quick race the limit is fixed: with the first row selected, a
                // trackIndex of 19 or more hides the left key.
                if (caller.getSelectedIndex() == 0 && trackIndex > 18) {
                    leftSoftKey = null;
                }
            }
        }
    }

    /** Menu icon set */
    BitmapFont iconSet;
    /** Default font */
    private BitmapFont accentStyle;

    /**
     * Get menu height (allow for iconsets made of different sized icons)
     * 
     * @return the tallest of the three soft key icons, or the font height
     */
    public final int getMenuHeight()
    {
        // With no icon set the soft keys are drawn as text, so the font height is enough.
        if (iconSet == null)
        {
            return accentStyle.getHeight();
        }

        // Frames 0, 1 and 2 are the select, no and back icons that drawSoftKeys draws. Element 3
        // of the frame metrics is taken as the height, element 2 elsewhere as the width.
        int[] buttonMetrics = iconSet.getFrame(0, iconFrame);
        int leftHeight = buttonMetrics[3];

        buttonMetrics = iconSet.getFrame(1, iconFrame);
        int rightHeight = buttonMetrics[3];

        buttonMetrics = iconSet.getFrame(2, iconFrame);
        int centerHeight = buttonMetrics[3];

        return Math.max(Math.max(leftHeight, rightHeight), centerHeight);
    }

    /**
     * String.substring++
     * 
     * @param string   The string to extract from
     * @param start    The start string, where to start extracting from.
     * @param until    The terminating string, where to stop extracting.
     * @param exclusive Unused; the start string is always left out.
     * @return The extracted string, or the original string if start and end failed.
     */
    private static String extractBetween(String string, String start, String until, boolean exclusive)
    {
        // The end marker is searched from the start of the string, not after the start marker, so
        // it only counts when it lies after the start.
        int sIdx = string.indexOf(start);
        if (sIdx != -1)
        {
            int eIdx = string.indexOf(until);
            if (eIdx != -1 && eIdx > sIdx)
            {
                // Example: ("a[b]c", "[", "]") gives sIdx 1 and eIdx 3, so substring(2, 3) returns
                // "b". For "]a[" the end marker lies before the start marker and the whole string
                // is returned.
                return string.substring(sIdx + start.length(), eIdx);
            }
        }
        return string;
    }

    /**
     * Load tiles used by menu
     * 
     * @param tilePack comma separated list of images to load
     */
    protected final void loadMenuPack(String tilePack)
    {
        // == tests reference identity, so this is true only when the caller passes this very
        // String instance, such as the same interned literal.
        boolean menuPartsPack = tilePack == "/menuparts.png,/motogplogo.png,/menuicons.png";
        // Any other pack loads only when no icon set exists yet; the menu parts pack always
        // replaces the current set.
        if (iconSet == null || menuPartsPack)
        {

            iconSet = BitmapFont.load("/menu.uspac", tilePack);
        }
    }

    /**
     * Menu item selection
     * 
     * @param caller    command issuer
     * @param action     command id
     */
    public final void handleAction(BitmapFont caller, int action)
    {
        // The state is read once, so the enterState and popState calls below do not change which
        // branch runs.
        int state = peekState();
        int selectedItem;
        if (state == 3)
        {
            int choice = caller.getSelectedIndex();
            switch (action)
            {
                case 0:
                    // The chosen row is kept in the static BitmapFont.lastSelection before the
                    // settings are saved and state 8 is entered.
                    BitmapFont.lastSelection = choice;
                    saveSettings(-1);
                    enterState(8);
                    break;

                case 1:
                    showText(action, yesLabel);
                    break;

                case 3:
                    // At level 28 this command does nothing.
                    if (level != 28)
                    {
                        startMenuMusic();
                        showMenu(4);
                        break;
                    }
                    break;

                case 4:
                    // trackIndex is reset before the choice is handled, so any choice that does
                    // not set it again leaves it at 0.
                    trackIndex = 0;
                    switch (choice)
                    {
                        case 0:
                            // Quick race restores the saved rider and track; with profiles enabled
                            // it goes through state 10 and menu 40 instead of menu 20.
                            quickRace = true;
                            riderIndex = savedRiderIndex;
                            trackIndex = savedTrackIndex;
                            if (profilesEnabled)
                            {
                                enterState(10);
                                showMenu(40);
                            }
                            else
                            {
                                showMenu(20);
                            }
                            break;

                        case 1:
                            quickRace = false;
                            // A story that has not started begins at the resume track if there is
                            // one, else at track 0, in menu 21; a started story opens menu 18.
                            if (!storyStarted)
                            {
                                if (resumeAvailable)
                                {
                                    trackIndex = resumeTrack();
                                }
                                showMenu(21);
                            }
                            else
                            {
                                showMenu(18);
                            }
                            break;

                        case 2:
                            resetPlayer();
                            quickRace = true;
                            playerName = "RIDER".toCharArray();
                            setPlayMode(1);
                            showMenu(18);
                            break;

                        case 8:
                            quickRace = false;
                            showMenu(19);
                            break;

                        default:
                            break;
                    }

                    break;

                case 5:
                    switch (choice)
                    {
                        case 1:
                            // Toggles practice mode. When it is switched off and a higher stage
                            // has been reached, the new record is stored and submitted. Example:
                            // reachedStage 3 submits 3 * 100 - 71 = 229.
                            practiceMode = !practiceMode;
                            if (!practiceMode && reachedStage > recordedStage)
                            {
                                recordedStage = reachedStage;
                                submitScore(reachedStage * 100 - 71);
                            }
                            // The highlighted row is read before showMenu(5) rebuilds the menu and
                            // set back afterwards, so the cursor stays on the row just toggled.
                            // The same pattern repeats below.
                            selectedItem = activeMenu.getInfo()[2];
                            showMenu(5);
                            activeMenu.setScroll(selectedItem);
                            break;

                        case 2:
                            // toggled ends up as the opposite of option 17, so these lines flip
                            // it. Music starts only when the option is on after the flip.
                            boolean toggled = false;
                            if (!isOptionSet(17))
                            {
                                toggled = true;
                            }
                            setOption(17, toggled);
                            saveSettings(-1);
                            if (isOptionSet(17))
                            {
                                startMenuMusic();
                            }
                            selectedItem = activeMenu.getInfo()[2];
                            showMenu(5);
                            activeMenu.setScroll(selectedItem);
                            break;

                        case 4:
                            extraOption = !extraOption;
                            saveSettings(-1);
                            selectedItem = activeMenu.getInfo()[2];
                            showMenu(5);
                            activeMenu.setScroll(selectedItem);
                            break;
                    }
                    break;

                case 14:
                    BitmapFont.lastSelection = choice;
                    // Settings are saved after enterState(7), so they hold the selection made
                    // here.
                    raceMode = 1;
                    enterState(7);
                    saveSettings(-1);
                    break;

                case 18:
                    if (quickRace)
                    {
                        // Quick race starts name editing in menu 20; case 22 ends it once
                        // editConfirmed is true.
                        editConfirmed = false;
                        editingName = true;
                        showMenu(20);
                    }
                    else
                    {
                        trackIndex = 0;
                        if (resumeAvailable)
                        {
                            trackIndex = resumeTrack();
                        }
                        showMenu(21);
                    }
                    break;

                case 21:
                {
                    // While a resume track exists, only that track can be started; any other
                    // trackIndex makes the command do nothing.
                    if (resumeAvailable && trackIndex != resumeTrack())
                    {
                        return;
                    }

                    raceMode = 1;
                    // actionRow is 3, or 2 on screens 128 pixels wide or less. The row at
                    // actionRow sets restartType 1 and the next row sets 2; any other row keeps
                    // the previous restartType.
                    int actionRow = Math.min(4, 3);
                    if (screenWidth <= 128)
                    {
                        actionRow -= 1;
                    }
                    if (caller.getSelectedIndex() == actionRow)
                    {
                        restartType = 1;
                    }
                    else if (caller.getSelectedIndex() == actionRow + 1)
                    {
                        restartType = 2;
                    }

                    // An empty player name gets a random rider from BitmapFont.randomInt(0, 21);
                    // otherwise the saved rider is used.
                    if (playerName.length != 0)
                    {
                        riderIndex = savedRiderIndex;
                    }
                    else
                    {
                        riderIndex = BitmapFont.randomInt(0, 21);
                    }
                    enterState(6);
                    break;
                }

                case 22:
                {
                    // actionRow is 3, or 1 on screens 128 pixels wide or less. This command acts
                    // only in a quick race.
                    int actionRow = Math.min(6, 3);
                    if (screenWidth <= 128)
                    {
                        actionRow -= 2;
                    }

                    if (quickRace)
                    {
                        // While a name is being edited, the command ends the edit only once it is
                        // confirmed, resetting the cursor and restoring the back label, and it
                        // returns before any race starts.
                        if (editingName)
                        {
                            if (editConfirmed)
                            {
                                nameCursor = 0;
                                editingName = false;
                                rightSoftKey = backLabel;
                            }
                            return;
                        }
                        else if (caller.getSelectedIndex() == actionRow)
                        {
                            raceMode = 1;
                            restartType = 2;
                        }
                        else if (caller.getSelectedIndex() == actionRow + 1)
                        {
                            raceMode = 2;
                            restartType = -1;
                        }
                        enterState(6);
                    }
                    break;
                }

                case 12:
                case 11:
                case 10:
                case 9:
                    // Each command scrolls one step; when that step reaches the bottom, the select
                    // label that onNavigate set is cleared.
                    if (!isAtBottom())
                    {
                        scrollDown();
                        if (isAtBottom())
                        {
                            leftSoftKey = null;
                            return;
                        }
                    }
                    break;

                case 20:
                    // Puts back the saved track before menu 22 opens.
                    trackIndex = savedTrackIndex;
                    showMenu(22);
                    break;

                case 17:
                    startMenuMusic();
                    showMenu(3);
                    break;

                case 26:
                    // A quick race enters state 3 or 10 before showing the next menu; a story race
                    // starts at once.
                    if (quickRace)
                    {
                        if (!profilesEnabled)
                        {
                            enterState(3);
                            showMenu(20);
                        }
                        else
                        {
                            enterState(10);
                            showMenu(40);
                        }
                    }
                    else
                    {
                        startRace();
                    }
                    break;

                default:
                    break;
            }
        }
        else
        {
            // In state 4 the scroll commands are 9, 10 and 12, without 11.
            if (state == 4)
            {
                int choice = caller.getSelectedIndex();
                switch (action)
                {
                    case 12:
                    case 10:
                    case 9:
                        if (!isAtBottom())
                        {
                            scrollDown();
                            if (isAtBottom())
                            {
                                leftSoftKey = null;
                                return;
                            }
                        }
                        break;

                    case 30:
                        switch (choice)
                        {
                            case 4:
                                // Stops the game, pops back one state and resumes the menu, in
                                // that order.
                                stopGame();
                                popState();
                                resumeMenu();
                                break;

                            case 5:
                                showMenu(32);
                                break;

                            case 6:
                                // The same option 17 flip as in state 3, but here turning it on
                                // plays sound 3 instead of starting music, and menu 30 is rebuilt
                                // at the same row.
                                boolean toggled = false;
                                if (!isOptionSet(17))
                                {
                                    toggled = true;
                                }
                                setOption(17, toggled);
                                saveSettings(-1);
                                if (isOptionSet(17))
                                {
                                    playSound(3, 2);
                                }
                                selectedItem = activeMenu.getInfo()[2];
                                showMenu(30);
                                activeMenu.setScroll(selectedItem);
                                break;

                            case 11:
                                // Clears the race and the page, returns to the menu, then switches
                                // to screen 2 and play mode 1.
                                clearRace();
                                clearPage();
                                returnToMenu();
                                switchScreen(2);
                                setPlayMode(1);
                                break;
                        }
                        break;
                }
            }
            else
            {
                if (state == 9)
                {
                    // State 9 always pops, whatever the result. Because of &&, level is checked
                    // only after the pop, and navCount is set only when the new top is state 3.
                    if ((popState() == 3) && level >= 4)
                    {
                        navCount = 15;
                    }
                }
                else
                {
                    if (state == 10)
                    {
                        // State 10 goes to handleSubAction; commands in any other state are
                        // ignored.
                        handleSubAction(action);
                    }
                }
            }
        }
    }

    /**
     * drawList sets up scrolling only while this is false, then sets it true.
     */
    protected boolean listReady;

    /**
     * Checked by case 22 to end name editing; case 18 clears it when editing starts.
     */
    protected boolean editConfirmed;

    private int rowCount;

    private int pageIndex;

    private int leaderGap;

    /**
     * drawPageDots reads element 0 as the side margin, counted on both sides.
     */
    private int[] history;

    private BitmapFont textFont;

    /**
     * drawSoftKeys compares labels by reference, so only these very arrays get icons; an equal
     * copy is drawn as text.
     */
    private char[] selectLabel;
    private char[] backLabel;
    private char[] footerText;
    private char[] yesLabel;
    private char[] noLabel;
    private char[] pauseLabel;
    private char[] deleteLabel;
    private char[] scrollUpHint;

    private char[] scrollDownHint;
    /**
     * When empty, case 21 picks a random rider.
     */
    private char[] playerName;
    /**
     * Set to 15 in state 9 when the pop lands on state 3 at level 4 or more.
     */
    private int navCount;
    private int bottomY;

    int menuIndex;

    /**
     * Wrap text
     * 
     * @param text      The input text
     * @param lineBuffer Array to put result in
     * @param textKind     Kind of text
     * @param screenKind     Kind of screen the text is shown on
     * @param subKind     Sub kind of text
     * @param font      Which font to use
     * @param letterBox Will this text be drawn into a scaled letter box
     */
    public final char[][] wrapText(char[] text, // text to wrap
            char[][] lineBuffer,
            int textKind,
            int screenKind,
            int subKind,
            BitmapFont font,
            boolean letterBox)
    {
        // add some margin that can put some spacing around menu items on GUI
        int margin = 25;

        // The margin is 25 pixels, or 7 on screens 176 pixels wide or less. It only narrows the
        // width for letter-box text, through scaleMargin.
        if (screenWidth <= 176)
        {
            margin = 7;
        }

        // Width of text depends if drawn in a letter box or not
        int width = 0;

        if (letterBox)
        {
            width = scaleMargin(margin);
        }

        // This test comes before the letter-box one, so kind 0x0b with subKind 0 wraps here and
        // ignores the letter-box width.
        if ((textKind == 0x0b) || (textKind == 0x11))
        {
            if (subKind == 0)
            {
                // renderScreen is called with null graphics and textArea; textArea[2] is read
                // right after it as the available width.
                renderScreen(null, null, textArea, false, false);

                int areaWidth = textArea[2];

                // room for an arrow icon on each side
                int arrowWidth = (iconSet.getFrame(11, null)[2] + 4) << 1;

                return GameCanvas.wrapLines(font, text, areaWidth - arrowWidth, lineBuffer);
            }
        }

        if (letterBox && ((textKind == 1) || (textKind == 0x0b)))
        {
            renderScreen(null, null, textArea, false, false);

            int areaWidth = textArea[2];
            int innerMargin = scaleSpacing(5);

            int arrowWidth = 0;

            // Screen kind 4 uses frame 0x11 as its arrow; all others use frame 0x0f.
            if (screenKind == 0x04)
            {
                arrowWidth = iconSet.getFrame(0x11, null)[2];
            }
            else
            {
                arrowWidth = iconSet.getFrame(0x0f, null)[2];
            }

            return GameCanvas.wrapLines(font, text, areaWidth - arrowWidth - innerMargin - width, lineBuffer);
        }

        // 1 row text box?
        if ((screenKind == 0x04) ||
                (screenKind == 0x12) ||
                (screenKind == 0x13) ||
                (screenKind == 0x16) ||
                (screenKind == 0x15))
        {
                // Only screen kind 4 passes true for both renderScreen flags.
                renderScreen(null, null, textArea, screenKind == 0x04,
                        screenKind == 0x04);
            return GameCanvas.wrapLines(font, text, textArea[2] - width - 1, lineBuffer);
        }

        // no width limit
        if ((screenKind == 0x18) ||
                (screenKind == 0x19) ||
                (screenKind == 0x1a))
        {
            // For these screen kinds the width never limits the wrap.
            return GameCanvas.wrapLines(font, text, Integer.MAX_VALUE, lineBuffer);
        }

        switch (textKind)
        {
            case 1:
            {
                renderScreen(null, null, textArea, true, false);
                return GameCanvas.wrapLines(font, text, textArea[2] - width - 1, lineBuffer);
            }
            case 2:
            case 15:
            case 17:
            case 9:
            {
                renderScreen(null, null, textArea, true, false);
                return GameCanvas.wrapLines(font, text, textArea[2], lineBuffer);
            }
            case 14:
            {
                renderScreen(null, null, textArea, true, false);

                // Leaves a scaled 6 pixel margin on each side.
                return GameCanvas.wrapLines(font, text, textArea[2] - 2 * scaleMargin(6), lineBuffer);
            }
            case 13: // split a comma separated string into five parts
            {
                // Ignores font and lineBuffer and returns a new array of five parts. Input with
                // four commas, such as "a,b,c,d,e", yields one field per part, and the last part
                // runs to the end of the text.
                int start = 0;
                char[][] stringArray = new char[5][];

                String txt = new String(text);

                for (int i = 0; i < stringArray.length; i++)
                {
                    int sepIndex;

                    sepIndex = txt.indexOf(',', start);
                    if (sepIndex < 0)
                    {
                        stringArray[i] = txt.substring(start).toCharArray();
                    }
                    else
                    {
                        stringArray[i] = txt.substring(start, sepIndex).toCharArray();
                    }

                    start = sepIndex + 1;
                }

                return stringArray;
            }
            default:
        }

        // none fit, use default
        return GameCanvas.wrapLines(font, text, screenWidth - (font.getHeight() << 1), lineBuffer);
    }

    /**
     * Draws the left and right soft key labels, as an icon where the icon set
     * has one for the label, else as text.
     */
    public final void drawSoftKeys(Graphics g,
            char[] bottomLeftStr,
            char[] bottomRightStr)
    {
        int labelHeight = accentStyle.getHeight();
        // y position where soft key text will be drawn
        int labelY = screenHeight - labelHeight;

        if (peekState() == 5)
        {
            labelY -= 1;
        }

        if (bottomLeftStr != null)
        {
            // Labels that have a matching icon
            final boolean hasSelectIcon =
                    (bottomLeftStr == selectLabel) ||
                            (bottomLeftStr == yesLabel) ||
                            (bottomLeftStr == footerText);
            final boolean hasBackIcon =
                    (bottomLeftStr == backLabel);
            final boolean hasNoIcon =
                    (bottomLeftStr == noLabel);
            final boolean hasDeleteIcon =
                    (bottomLeftStr == deleteLabel);

            // Later tests override earlier ones, so if one array were used for two labels, delete
            // wins over no, no over back, and back over select.
            int index = -1;
            if (hasSelectIcon)
            {
                index = 0;
            }
            if (hasBackIcon)
            {
                index = 2;
            }
            if (hasNoIcon)
            {
                index = 1;
            }
            if (hasDeleteIcon)
            {
                index = 3;
            }

            // Without an icon set, or for a label with no icon, the label is drawn as text at x =
            // half the font height.
            boolean shouldDrawImage = index >= 0 && iconSet != null;

            if (shouldDrawImage)
            {
                BitmapFont font = iconSet;
                font.getFrame(index, iconFrame);
                // The left icon is drawn with x 0 and the right one with x screenWidth, both with
                // y screenHeight.
                font.drawFrame(g, index, -1, 0, screenHeight);
            }
            else
            {
                BitmapFont font = accentStyle;
                font.stringWidth(bottomLeftStr);
                font.drawString(g, bottomLeftStr, labelHeight / 2, labelY, 17);
            }
        }

        if (bottomRightStr != null)
        {
            // Labels that have a matching icon
            final boolean hasSelectIcon =
                    (bottomRightStr == selectLabel) ||
                            (bottomRightStr == yesLabel) ||
                            (bottomRightStr == footerText);
            final boolean hasBackIcon =
                    (bottomRightStr == backLabel);
            final boolean hasNoIcon =
                    (bottomRightStr == noLabel);
            final boolean hasDeleteIcon =
                    (bottomRightStr == deleteLabel);

            int index = -1;
            if (hasSelectIcon)
            {
                index = 0;
            }
            if (hasBackIcon)
            {
                index = 2;
            }
            if (hasNoIcon)
            {
                index = 1;
            }
            if (hasDeleteIcon)
            {
                index = 3;
            }

            boolean shouldDrawImage = index >= 0 && iconSet != null;

            if (shouldDrawImage)
            {
                BitmapFont font = iconSet;
                font.getFrame(index, iconFrame);
                font.drawFrame(g, index, -1, screenWidth, screenHeight);
            }
            else
            {
                BitmapFont font = accentStyle;
                font.stringWidth(bottomRightStr);

                // The right text mirrors the left, half a font height in from the right edge.
                font.drawString(g, bottomRightStr, screenWidth - (labelHeight / 2), labelY, 17);
            }
        }
    }

    private void drawPageDots(Graphics g, int page, int pageCount, int y)
    {
        // Screens 160 pixels tall or less get no page dots.
        if (screenHeight <= 160)
        {
            return;
        }

        BitmapFont font = iconSet;
        int dotWidth = font.getFrame(29, null)[2];
        int dotGap = dotWidth >> 1;

        // Counts how many dots, each with a gap of half a dot, fit between the side margins.
        int maxDots = (screenWidth -
                (history[0] << 1)) / (dotWidth + dotGap);
        int dotCount = pageCount;

        // Group the dots into pages when there are too many to fit
        int perPage = 1;
        // perPage ends as the ceiling of pageCount / maxDots. Example: width 240, margin 10, dot 8
        // and gap 4 give maxDots 220 / 12 = 18; 40 pages then give perPage 3, 14 dots, and page 10
        // lights dot 3.
        int rest = pageCount - maxDots;
        while (rest > 0)
        {
            rest -= maxDots;
            ++perPage;
        }

        if (perPage != 1)
        {
            dotCount = 1 + ((pageCount - 1) / perPage);
            page /= perPage;
        }

        // Centers the row. Example: 14 dots take 14*8 + 13*4 = 164 pixels, so dotX starts at (240
        // - 164) >> 1 = 38.
        int rowWidth = (dotCount * dotWidth) + ((dotCount - 1) * dotGap);
        int dotX = (screenWidth - rowWidth) >> 1;

        for (int i = 0; i < dotCount; i++)
        {
            // Frame 28 marks the current page and frame 29 every other page.
            if (i == page)
            {
                font.drawFrame(g, 28, -1, dotX, y);
            }
            else
            {
                font.drawFrame(g, 29, -1, dotX, y);
            }
            dotX += dotWidth + dotGap;
        }
    }

    private final void drawList(Graphics g, char[][] lines, int[] menuRect)
    {
        int spacing = textFont.getHeight() + 1;
        int arrowWidth = measureScrollHint(textFont);
        int arrowHeight = textFont.getHeight();

        // The scroll hints are centered on the menu rectangle.
        int left = BitmapFont.centerX(menuRect) -
                (arrowWidth / 2);
        int height = lines.length * spacing;
        int upHintY = menuRect[1];
        int downHintY = menuRect[1] + menuRect[3] - arrowHeight - 1;

        if (!listReady)
        {

            // The scroll viewport leaves two font heights of the rectangle free for the up and
            // down hints.
            setupScroll(menuRect[3] - 2 * textFont.getHeight(), lines.length,
                    spacing, 0, false);

            listReady = true;
        }

        // scroll when the lines do not fit
        if (height > menuRect[3])
        {
            // Example: height 100 with a 10 pixel font gives spacing 11 and (100 - 20) / 11 = 7
            // visible lines.
            int visibleLines = (menuRect[3] - 2 * textFont.getHeight()) / spacing;
            // The first pass uses null graphics to measure the height of the visible lines; the
            // second draws them centered vertically. Example: 60 of 100 pixels used gives textY =
            // top + 20.
            int usedHeight = drawTextBlock(null, textFont, lines, menuRect[0], 0,
                    menuRect[2], scrollPosition(), visibleLines, true, false);

            int textY = menuRect[1] + ((menuRect[3] - usedHeight) / 2);
            drawTextBlock(g, textFont, lines, menuRect[0], textY, menuRect[2],
                    scrollPosition(), visibleLines, true, false);

            // scroll hints at the top and bottom edge of the menu
            if (!isAtTop())
            {
                // Each hint shows only while there is more text in that direction.
                textFont.drawString(g, scrollUpHint,
                        left, upHintY, 20);
            }
            if (!isAtBottom())
            {
                textFont.drawString(g, scrollDownHint, left,
                        downHintY, 20);
            }
        }
        else
        {
            drawTextBlock(g, textFont, lines, 0, menuRect[1],
                    screenWidth, 0, lines.length, true, false);
        }
    }
}
