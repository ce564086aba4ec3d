package unnamed;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class MenuScreen extends BaseCanvas2 implements Runnable, PlayerListener
{
    private int[] boundsCache;
    private static int lastMessage = -1;
    protected boolean altScrollInitialized;
    private int pendingValue;
    private int upArrowTimer;
    private int downArrowTimer;
    private int menuStateValue;
    private int[] valueTable;
    private AssetLoader bodyFont;
    private char[] hintText;
    private char[] confirmLabel;
    private char[] softKeyLeft;
    private char[] backLabel;
    private char[] hintText2;
    private char[] buyUrl;
    private int countdown;
    private int axis_r;
    private AssetLoader smallFont;
    AssetLoader iconSet;
    boolean flagToggled;
    int circuitCursor;
    int button_r;

    public final void handleInput(AssetLoader event, int button) {
        int state = getMenuState();
        if (state == 3) {
            int arg = event.getSelectedIndex();
            switch (button) {
                case 0: {
                    AssetLoader.lastSelection = arg;
                    refreshMenu(-1);
                    setPendingAction(8);
                    break;
                }
                case 1: {
                    dispatchCommand(button, this.backLabel);
                    break;
                }
                case 3: {
                    // Case 3 does nothing when the last screen id is 28.
                    if (this.lastScreenId != 28) {
                        applySettings();
                        showScreen(4);
                    }
                    break;
                }
                case 4: {
                    this.circuitSelection = 0;
                    switch (arg) {
                        case 0: {
                            this.seasonMode = true;
                            this.riderIndex = this.seasonRider;
                            this.circuitSelection = this.seasonCircuit;
                            // A season already in progress goes to screen 40 with pending action
                            // 10 instead of screen 20.
                            if (this.seasonInProgress) {
                                setPendingAction(10);
                                showScreen(40);
                                break;
                            }
                            showScreen(20);
                            break;
                        }
                        case 1: {
                            this.seasonMode = false;
                            if (this.riderLocked) {
                                showScreen(18);
                                break;
                            }
                            if (this.inChampionship) {
                                this.circuitSelection = getChampionshipRound();
                            }
                            showScreen(21);
                            break;
                        }
                        case 2: {
                            resetSeason();
                            this.seasonMode = true;
                            // A non-empty buyUrl makes case 21 use seasonRider instead of a random
                            // rider.
                            this.buyUrl = "RIDER".toCharArray();
                            initSession(1);
                            showScreen(18);
                            break;
                        }
                        case 8: {
                            this.seasonMode = false;
                            showScreen(19);
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    switch (arg) {
                        case 1: {
                            this.soundDisabled = !this.soundDisabled;
                            // Turning sound back on raises the peak to the current level and
                            // applies volumeLevel * 100 - 71, for example 229 at level 3. Turning
                            // it off changes no volume.
                            if (!this.soundDisabled && GameScreen.volumeLevel > GameScreen.peakVolumeLevel) {
                                GameScreen.peakVolumeLevel = GameScreen.volumeLevel;
                                GameScreen.setVolume(GameScreen.volumeLevel * 100 - 71);
                            }
                            // The id is read before showScreen(5) and selected again afterwards,
                            // so the cursor returns to the item just toggled.
                            int selId = this.activeMenu.getIds()[2];
                            showScreen(5);
                            this.activeMenu.select(selId);
                            break;
                        }
                        case 2: {
                            boolean sv = isOptionSet(17) ? false : true;
                            setOption(17, sv);
                            refreshMenu(-1);
                            if (isOptionSet(17)) {
                                applySettings();
                            }
                            int selId = this.activeMenu.getIds()[2];
                            showScreen(5);
                            this.activeMenu.select(selId);
                            break;
                        }
                        case 4: {
                            this.secondaryOption = !this.secondaryOption;
                            refreshMenu(-1);
                            int selId = this.activeMenu.getIds()[2];
                            showScreen(5);
                            this.activeMenu.select(selId);
                            break;
                        }
                    }
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 12: {
                    if (!isHelpVisible()) {
                        toggleHelp();
                        if (isHelpVisible()) {
                            this.softKeyHint = null;
                        }
                    }
                    break;
                }
                case 14: {
                    AssetLoader.lastSelection = arg;
                    this.raceMode = 1;
                    setPendingAction(7);
                    refreshMenu(-1);
                    break;
                }
                case 17: {
                    applySettings();
                    showScreen(3);
                    break;
                }
                case 18: {
                    if (this.seasonMode) {
                        altScrollInitialized = false;
                        this.continuePending = true;
                        showScreen(20);
                        break;
                    }
                    this.circuitSelection = 0;
                    if (this.inChampionship) {
                        this.circuitSelection = getChampionshipRound();
                    }
                    showScreen(21);
                    break;
                }
                case 20: {
                    this.circuitSelection = this.seasonCircuit;
                    showScreen(22);
                    break;
                }
                case 21: {
                    // In a championship, only the current round's circuit can be started. Any
                    // other selection is ignored.
                    if (this.inChampionship && this.circuitSelection != getChampionshipRound()) {
                        break;
                    }
                    this.raceMode = 1;
                    // This evaluates to 3, or 2 when the screen is 128 pixels high or less.
                    // Selecting index min gives difficulty 1, min + 1 gives difficulty 2, and any
                    // other index leaves the difficulty unchanged.
                    int min = Math.min(4, 3);
                    if (this.screenHeight <= 128) {
                        min--;
                    }
                    int next = min + 1;
                    if (event.getSelectedIndex() != min) {
                        if (event.getSelectedIndex() == next) {
                            GameScreen.difficulty = 2;
                        }
                    } else {
                        GameScreen.difficulty = 1;
                    }
                    int rider;
                    // An empty buyUrl picks a rider from AssetLoader.randomInt(0, 21). After "new
                    // season" sets it to "RIDER", the saved season rider is used.
                    if (this.buyUrl.length == 0) {
                        rider = AssetLoader.randomInt(0, 21);
                    } else {
                        rider = this.seasonRider;
                    }
                    this.riderIndex = rider;
                    setPendingAction(6);
                    break;
                }
                case 22: {
                    // This evaluates to 3, or 1 on screens 128 pixels high or less. In season mode
                    // without a pending continue, min selects race mode 1 with difficulty 2, and
                    // min + 1 selects race mode 2 with difficulty -1.
                    int min = Math.min(6, 3);
                    if (this.screenHeight <= 128) {
                        min -= 2;
                    }
                    int next = min + 1;
                    if (this.seasonMode) {
                        if (!this.continuePending) {
                            if (event.getSelectedIndex() != min) {
                                if (event.getSelectedIndex() == next) {
                                    this.raceMode = 2;
                                    GameScreen.difficulty = -1;
                                }
                            } else {
                                this.raceMode = 1;
                                GameScreen.difficulty = 2;
                            }
                            setPendingAction(6);
                            break;
                        }
                        // A pending continue is cleared only once altScrollInitialized is set.
                        // Case 18 sets it false just before showing screen 20.
                        if (altScrollInitialized) {
                            this.menuScroll = 0;
                            this.continuePending = false;
                            this.confirmText = this.confirmLabel;
                            break;
                        }
                    }
                    break;
                }
                case 26: {
                    if (!this.seasonMode) {
                        startQuickRace();
                        break;
                    }
                    if (this.seasonInProgress) {
                        setPendingAction(10);
                        showScreen(40);
                        break;
                    }
                    setPendingAction(3);
                    showScreen(20);
                    break;
                }
            }
        }
        else if (state == 4) {
            int arg = event.getSelectedIndex();
            switch (button) {
                case 9:
                case 10:
                case 12: {
                    if (!isHelpVisible()) {
                        toggleHelp();
                        if (isHelpVisible()) {
                            this.softKeyHint = null;
                        }
                    }
                    break;
                }
                case 30: {
                    switch (arg) {
                        case 4:
                            resumeGame();
                            previousState();
                            refreshScreen();
                            break;
                        case 5:
                            showScreen(32);
                            break;
                        case 6:
                            boolean bool = !isOptionSet(17);
                            setOption(17, bool);
                            refreshMenu(-1);
                            if (isOptionSet(17)) {
                                startFeedback(3, 2);
                            }
                            int reg = this.activeMenu.getIds()[2];
                            showScreen(30);
                            this.activeMenu.select(reg);
                            break;
                        case 11:
                            resetRace();
                            resetGrid();
                            resetTimers();
                            setGameMode(2);
                            initSession(1);
                            break;
                    }
                    break;
                }
            }
        }
        else if (state == 9) {
            // previousState() runs here on every state-9 input, not only when its result matters.
            // The countdown starts at 15 only when it returns 3 and the last screen id is at least
            // 4.
            if (previousState() == 3 && this.lastScreenId >= 4) {
                this.countdown = 15;
            }
        } else if (state == 10) {
            handleKey(button);
        }
    }

    public final void toggleFlag(int flag) {
        // The flag toggles only on the menu state (3) for flag 3, and the menu is rebuilt for it.
        if (getMenuState() == 3 && flag == 3) {
            this.flagToggled = !this.flagToggled;
            rebuildMenu(flag);
        }
    }

    /**
     * Once loaded, iconSet is kept. A different list passed later does not replace it; only the
     * default list forces a reload.
     */
    protected final void getItem(String items) {
        // the default menu set is compared by reference and always reloaded
        int reload;
        if (items != "/menuparts.png,/motogplogo.png,/menuicons.png") {
            reload = 0;
        } else {
            reload = 1;
        }

        if (iconSet == null || reload != 0)
        {
            iconSet = AssetLoader.load("/menu.uspac", items);
        }
    }

    public final void handleCommand(int button) {
        int state = getMenuState();

        if (state == 3) {
            switch (button) {
                case 3: {
                    applySettings();
                    showScreen(4);
                    break;
                }
                case 28: {
                    requestExit(false);
                    break;
                }
            }
        }
    }

    protected final char[] buildRecognizedString(int button, char[] h, int cmd1, char[] sc, int cmd2) {
        // For (5, "ab", 2, "cd", 7) this yields "5,ab,2,cd,7".
        return new StringBuffer().append("").append(button).append(',').append(new String(h)).append(',').append(cmd1).append(',').append(new String(sc)).append(',').append(cmd2).toString().toCharArray();
    }

    /*
     * Lays out text blocks line by line; within a block, the first line holding a ':' is split
     * into a left-aligned label and a right-aligned value, and the lines after it are drawn
     * right-aligned. With a null graphics only the resulting y is computed.
     */
    private static int drawTextColumns(Graphics graphics, int x, int y, int valueOffset, char[][][] blocks, int from,
            int to, AssetLoader labelFont, AssetLoader valueFont, boolean spaced) {
        if (spaced) {
            y++;
        }
        // The colon line's height is the larger of the two fonts. Every other line uses
        // labelFont's height, even when drawn in valueFont. Each block adds 1 more pixel, and 2
        // when spaced.
        for (; from < to; from++) {
            int labelLine = 0;
            char[][] lines = blocks[from];
            int colon = -1;
            while (true) {
                if (labelLine >= lines.length) {
                    labelLine = -1;
                    break;
                }
                // Only the first line containing ':' is split. Lines above it are drawn
                // left-aligned in labelFont, and lines below it right-aligned in valueFont. A
                // block with no colon has labelLine -1 and colon -1, so every line takes the
                // left-aligned path.
                colon = new String(lines[labelLine]).indexOf(":");
                if (colon >= 0) {
                    break;
                }
                labelLine++;
            }
            for (int line = 0; line < lines.length; line++) {
                if (colon >= 0 && labelLine == line) {
                    if (graphics != null) {
                        // Anchors are Graphics TOP|LEFT (20) and TOP|RIGHT (24). For "Speed:120",
                        // colon is 5: "Speed" is drawn at x, and the value starts at index 6 with
                        // length 9 - 6 = 3, giving "120" right-aligned at x + valueOffset.
                        labelFont.drawSubstring(graphics, lines[line], 0, colon, x, y, 20);
                        valueFont.drawSubstring(graphics, lines[line], colon + ":".length(),
                                lines[line].length - (colon + ":".length()), x + valueOffset, y, 24);
                    }
                    y += Math.max(labelFont.getLineHeight(), valueFont.getLineHeight());
                } else if (colon >= 0 && labelLine < line) {
                    if (graphics != null) {
                        valueFont.drawText(graphics, lines[line], x + valueOffset, y, 24);
                    }
                    y += labelFont.getLineHeight();
                } else {
                    if (graphics != null) {
                        labelFont.drawText(graphics, lines[line], x, y, 20);
                    }
                    y += labelFont.getLineHeight();
                }
            }
            y++;
            if (spaced) {
                y++;
            }
        }
        return y;
    }

    public final void onCommandEvent(AssetLoader source, int button, Object callback) {
        int state = getMenuState();
        if (state == 3) {
            dispatchCommand(button, callback);
        } else if (state == 4) {
            switch (button) {
                case 30: {
                    // Callbacks are compared by reference to the label arrays, not by content.
                    if (callback == this.confirmLabel) {
                        resumeGame();
                        previousState();
                        refreshScreen();
                    }
                    return;
                }
                case 31: {
                    if (callback == this.backLabel) {
                        closeDialog();
                        restoreMenu();
                        previousState();
                        setPendingAction(2);
                        // Backing out of race mode 2 also resets the race, grid, timers and
                        // session. Race mode is then always 1.
                        if (this.raceMode == 2) {
                            resetRace();
                            resetGrid();
                            resetTimers();
                            setGameMode(2);
                            initSession(1);
                        }
                        this.raceMode = 1;
                        return;
                    }
                    break;
                }
                case 32: {
                    if (callback != this.backLabel) {
                        if (button != 32) {
                            closeDialog();
                            restoreMenu();
                            previousState();
                            setPendingAction(2);
                            showScreen(22);
                            return;
                        }
                        break;
                    }
                    // The back label here switches to phase 2 and steps back a state.
                    setPhase(2);
                    previousState();
                    return;
                }
                default: {
                    // Unlisted buttons return without redisplaying screen 30. Only non-matching
                    // callbacks on 31 and 32 reach it.
                    return;
                }
            }
            showScreen(30);
        }
    }

    protected final AssetLoader buildMenuLabel(int buttonId, int charms) {
        switch (buttonId) {
            case 8:
            case 33:
            {
                addValueItem(buttonId, 1, BaseCanvas.getText(31), -2, charms, this.softKeyLeft, this.confirmLabel, this.bodyFont);
                addMenuItem(buttonId, 0, BaseCanvas.getText(41), null, 9, this.smallFont);
                addMenuItem(buttonId, 1, BaseCanvas.getText(40), null, 10, this.smallFont);
                // Id 33 shares id 8's items but leaves out the entries for sub-menus 11 and 9.
                if (buttonId != 33) {
                    addMenuItem(buttonId, 11, BaseCanvas.getText(65921), null, 11, this.smallFont);
                    addMenuItem(buttonId, 9, BaseCanvas.getText(33), null, 12, this.smallFont);
                }
                return buildMenu();
            }
            case 9:
                return buildTextMenu(buttonId, 9, charms, 42, null, BaseCanvas.getText(41));
            case 10:
                return buildTextMenu(buttonId, 9, charms, 59, new char[][] {new char[0], this.hintText2}, BaseCanvas.getText(40));
            case 11:
                return buildRecordsMenu(buttonId, charms);
        }
        // Ids other than 8, 9, 10, 11 and 33 produce no menu.
        return null;
    }

    public final void registerActivationTime(AssetLoader map, int button) {
        // The hint is shown only while help is hidden, for sub-menu 9 or button 12.
        if (((map.getIds()[1] == 9) || (button == 12)) && !isHelpVisible())
        {
            this.softKeyHint = this.hintText;
        }
        if ((button == 22) ||
                (button == 21)) {
            // On circuit screens, the hint is cleared when the first item is selected and the
            // circuit is past 18 in quick mode, or past the season circuit in season mode.
            if (!this.seasonMode) {
                if ((map.getSelectedIndex() == 0) &&
                        (this.circuitSelection > 18))
                    this.softKeyHint = null;
            }
            else if ((map.getSelectedIndex() == 0) &&
                    (this.circuitSelection > this.seasonCircuit))
            {
                this.softKeyHint = null;
                return;
            }
        }
    }

    public final void registerDeactivationTime(AssetLoader map, int button) {
        // Mirrors registerActivationTime: the hint is removed only while help is visible.
        if (((map.getIds()[1] == 9) || (button == 12)) && isHelpVisible())
        {
            this.softKeyHint = null;
        }

        if ((button == 22) ||
                (button == 21)) {
            if (!this.seasonMode) {
                if ((map.getSelectedIndex() == 0) &&
                        (this.circuitSelection > 18))
                {
                    this.softKeyHint = null;
                    return;
                }
            }
            else {
                if ((map.getSelectedIndex() == 0) &&
                        (this.circuitSelection > this.seasonCircuit))
                    this.softKeyHint = null;
            }
        }
    }

    public final void updateMenuPosition(AssetLoader map, int state) {
        // Reset so the counter decremented on every call never runs below -21555.
        if (button_r == -21555) {
            button_r = 0;
        }
        button_r--;
        axis_r--;
        upArrowTimer--;
        downArrowTimer--;
        // The arrow timers are set to 3 after this call's decrement, and one timer is zeroed so
        // only one direction is marked.
        if (isKeyPressed(32772)) {
            upArrowTimer = 3;
            downArrowTimer = 0;
        } else if (isKeyPressed(65792)) {
            upArrowTimer = 0;
            downArrowTimer = 3;
        }
        switch (state) {
            case 19:
            case 18: {
                int d = riderIndex;
                // Riders wrap within 0..20. In season mode the choice is also stored as the season
                // rider.
                if (isKeyPressed(131088)) {
                    int previous = d - 1;
                    if (previous < 0) {
                        previous = 20;
                    }
                    riderIndex = previous;
                    if (seasonMode) {
                        seasonRider = previous;
                    }
                    showScreen(map.getIds()[0]);
                    button_r = 3;
                    axis_r = 0;
                } else if (isKeyPressed(262208)) {
                    int next = d + 1;
                    if (next == 21) {
                        next = 0;
                    }
                    riderIndex = next;
                    if (seasonMode) {
                        seasonRider = next;
                    }
                    showScreen(map.getIds()[0]);
                    button_r = 0;
                    axis_r = 3;
                }
                break;
            }
            case 21:
            case 22: {
                int d = circuitSelection;
                // Circuits wrap within 0..17.
                if (isKeyPressed(131088)) {
                    if (--d < 0) {
                        d = 17;
                    }
                    circuitSelection = d;
                    showScreen(state);
                    button_r = 3;
                    axis_r = 0;
                } else if (isKeyPressed(262208)) {
                    if (++d >= 18) {
                        d = 0;
                    }
                    circuitSelection = d;
                    showScreen(state);
                    button_r = 0;
                    axis_r = 3;
                }
                break;
            }
            case 24: {
                int d = circuitCursor;
                // entries 2, 3 and 9 are skipped
                if (isKeyPressed(131088)) {
                    // The do-while moves at least one step, then keeps moving past 2, 3 and 9. At
                    // least one index stays valid, so the loop ends.
                    do {
                        if (--d < 0) {
                            d = 17;
                        }
                    } while (d == 3 || d == 2 || d == 9);
                    circuitCursor = d;
                    showScreen(state);
                    button_r = 3;
                    axis_r = 0;
                } else if (isKeyPressed(262208)) {
                    do {
                        if (++d >= 18) {
                            d = 0;
                        }
                    } while (d == 3 || d == 2 || d == 9);
                    circuitCursor = d;
                    showScreen(state);
                    button_r = 0;
                    axis_r = 3;
                }
                break;
            }
            case 25:
            case 26: {
                int current = selectedValue;
                int step;
                if (isKeyPressed(131088)) {
                    step = -1;
                } else if (isKeyPressed(262208)) {
                    step = 1;
                } else {
                    step = 0;
                }
                if (step != 0) {
                    // The position of selectedValue is searched among the first 10 cache entries.
                    // If it is not found, the value itself is used as the index.
                    int index = 0;
                    while (true) {
                        if (index >= 10) {
                            index = current;
                            break;
                        }
                        if (boundsCache[index] == current) {
                            break;
                        }
                        index++;
                    }
                    int next = index + step;
                    // The index wraps within 0..9. Stepping forward from 9 gives 0, and stepping
                    // back from 0 gives 9.
                    if (next == 10) {
                        next = 0;
                    } else if (next < 0) {
                        next = 9;
                    }
                    selectedValue = boundsCache[next];
                    showScreen(state);
                    button_r = (step != -1) ? 0 : 3;
                    axis_r = (step == 1) ? 3 : 0;
                }
                // On these screens the arrow timers are decremented a second time in the same
                // call.
                upArrowTimer--;
                downArrowTimer--;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Fields go out in a fixed order with no tags, lengths or version marker, so the stream can
     * only be read back field by field in exactly this order and width. Any Throwable, IOException
     * included, goes to rethrow$ and is thrown; true is returned only after every field is
     * written.
     */
    public final boolean writeSaveData(DataOutputStream stream) {
        try {
            stream.writeUTF(new String(buyUrl));
            if (this.teamName == null) {
                // A null team name is replaced by an empty array, both in the field and in the
                // stream, so writeUTF always gets a string.
                this.teamName = new char[0];
            }
            stream.writeUTF(new String(this.teamName));
            stream.writeInt(this.seasonRider);
            stream.writeInt(this.seasonCircuit);
            // Exactly 21 shorts are written, so getPoints() must return at least 21 entries.
            short[] points = getPoints();
            for (int i = 0; i < 21; i++) {
                stream.writeShort(points[i]);
            }
            stream.writeInt(this.raceCount);
            stream.writeInt(this.winCount);
            stream.writeInt(this.podiumCount);
            stream.writeInt(this.poleCount);
            stream.writeInt(this.lapRecordCount);
            stream.writeInt(this.totalScore);
            // The literal 18 equals the entry count of each per-entry loop below.
            stream.writeInt(18);
            stream.writeInt(lastMessage);
            for (int i = 0; i < 18; i++) {
                stream.writeInt(this.bestLapTimes[i]);
                stream.writeInt(this.bestRaceTimes[i]);
            }
            if (!this.soundDisabled) {
                stream.writeInt(1);
            } else {
                stream.writeInt(0);
            }
            stream.writeInt(GameScreen.highScore);
            stream.writeInt(GameScreen.highScoreLevel);
            // No count precedes these shorts, so the record's size depends on bikeUpgrades.length.
            for (int i = 0; i < this.bikeUpgrades.length; i++) {
                stream.writeShort(this.bikeUpgrades[i]);
            }
            stream.writeInt(this.resultCount);
            for (int i = 0; i < 21; i++) {
                int result;
                // A null results array still writes 21 zeros, keeping the layout the same size.
                if (this.raceResults != null) {
                    result = this.raceResults[i];
                } else {
                    result = 0;
                }
                stream.writeInt(result);
            }
            for (int i = 0; i < 18; i++) {
                stream.writeShort(this.recordLaps[i]);
                stream.writeShort(this.recordPositions[i]);
            }
            stream.writeBoolean(this.seasonInProgress);
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < 4; j++) {
                    stream.writeInt(this.sectorRecords[i][j]);
                }
            }
            stream.writeInt(GameScreen.bonusCount);
            for (int i = 0; i < 18; i++) {
                boolean completed;
                // A null completion array writes 18 false values, so the layout does not change.
                if (this.completedCircuits != null && this.completedCircuits[i]) {
                    completed = true;
                } else {
                    completed = false;
                }
                stream.writeBoolean(completed);
            }
            stream.writeInt(this.seasonRound);
            stream.writeLong(this.playTime);
            stream.writeInt(this.seasonProgress);
            stream.writeBoolean(this.continuePending);
            return true;
        }
        catch (Throwable undeclared$)
        {
            throw rethrow$(undeclared$);
        }
    }
}
