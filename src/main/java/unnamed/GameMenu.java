/*
 * Drives a game's menu flow around a stack of integer states. pushState and replaceState change
 * the top entry and then call onStateChange, which reacts to the old and new state pair: it queues
 * ids into a growable ring buffer, shows screens, stops the game or calls changeState. The input
 * handlers read the top state or a screen code, move an index or flag, and redraw through
 * showScreen. saveState and loadState write and read progress in one fixed field order, and
 * readOptions and writeOptions do the same for four option values, so each pair must stay in step.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameMenu extends GameCanvas implements Runnable, PlayerListener {

    /**
     * Reads in exactly the order writeOptions writes: option 17, the font set number,
     * optionEnabled, then the toggle state. Any failure, including running out of stream, goes
     * through rethrow and is thrown.
     */
    public final void readOptions(java.io.DataInputStream dis) {
        try {
            setOption(17, dis.readBoolean());
            BitmapFont.currentSet = dis.readInt();
            optionEnabled = dis.readBoolean();
            setToggleState(dis.readBoolean());
        }
        catch (Throwable t_cldc) {
            throw rethrow(t_cldc);
        }
    }

    /**
     * Returns true once all four values are written; on any failure the exception is rethrown
     * instead, so false is never returned.
     */
    public final boolean writeOptions(java.io.DataOutputStream dos) {
        try {
            dos.writeBoolean(getOption(17));
            dos.writeInt(BitmapFont.currentSet);
            dos.writeBoolean(optionEnabled);
            dos.writeBoolean(getToggleState());
            return true;
        }
        catch (Throwable t_cldc) {
            throw rethrow(t_cldc);
        }
    }

    public final boolean isKeyDown(int i) {
        return setCursor(i);
    }

    protected final void setSelectedIndex(int n) {
        selectedIndex = n;
    }

    protected final void setPlayerName(char[] name) {
        this.playerName = name;
    }

    protected final int measureScrollHint(BitmapFont f) {
        return f.stringWidth(scrollUpHint);
    }

    /**
     * Joins the five fields with commas, e.g. id 3, name "Ann", level 2, desc "x", score 50 gives
     * "3,Ann,2,x,50"; commas already inside name or desc are copied as they are.
     */
    protected final char[] formatEntry(int id, char[] name, int level, char[] desc, int score) {
        return (new StringBuffer()).append(id).append(',').append(new String(name)).append(',').append(level).append(',').append(new String(desc)).append(',').append(score).toString().toCharArray();
    }

    /**
     * Builds a new array holding a followed by b; neither input is changed and both must be
     * non-null.
     */
    protected final char[] concat(char[] a, char[] b) {
        char[] buf = new char[a.length + b.length];
        System.arraycopy(a, 0, buf, 0, a.length);
        System.arraycopy(b, 0, buf, a.length, b.length);
        return buf;
    }

    /** Replaces the state on top of the stack. */
    public final void replaceState(int state) {
        // The old top is read before it is overwritten so onStateChange can choose its reaction
        // from the old and new pair.
        int previous = stateStack[stackTop];
        stateStack[stackTop] = state;
        onStateChange(previous, state);
    }

    /** Pushes a new state onto the stack. */
    public final void pushState(int state) {
        // The old top stays in its slot below the new entry and is passed to onStateChange as the
        // previous state.
        int previous = stateStack[stackTop];
        stackTop++;
        stateStack[stackTop] = state;
        onStateChange(previous, state);
    }

    public final int peekState() {
        return stateStack[stackTop];
    }

    protected final char[] getSelectLabel() {
        return selectLabel;
    }

    protected final char[] getPauseLabel() {
        return pauseLabel;
    }

    protected final char[] getBackLabel() {
        return backLabel;
    }

    protected final BitmapFont getRightPanel() {
        return listPage;
    }

    protected final BitmapFont getTitleRow() {
        return textFont;
    }

    protected final BitmapFont getValueRow() {
        return defaultStyle;
    }

    protected final BitmapFont getListRow() {
        return listRow;
    }

    protected final BitmapFont getButtonRow() {
        return buttonRow;
    }

    protected final BitmapFont getLeftPanel() {
        return accentStyle;
    }

    protected final BitmapFont getFooterRow() {
        return footerRow;
    }

    public GameMenu(boolean skipIntro, boolean isPause, boolean isIntro) {
    }

    public final void enterNextScreen() {
        super.setState(5, true);
    }

    /**
     * Sets the baseline that getElapsed subtracts from currentFrameTime.
     */
    public final void recordStartTime() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Clears the screen first, then drops the three menu objects.
     */
    protected final void resetMenus() {
        clearScreen();
        iconSet = null;
        activeMenu = null;
        garageSet = null;
    }

    /**
     * Sets up a 10-slot state stack with the top at index 0; slot 0 starts at 0, so the first push
     * or replace reports old state 0.
     */
    public GameMenu() {
        this(false);
        stateStack = new int[10];
        stackTop = 0;
        navCount = 0;
    }

    public final void resetCursor() {
        setCursor(-1);
        setSubCursor(-1);
    }
    
    /** Shows the current screen again. */
    public final void redrawCurrent() {
        showScreen(currentScreen);
    }

    public final void initHistory() {
        this.history = new int[10];
    }

    /** Processed share of the queue in 12-bit fixed point, -4096 when nothing was queued. */
    private int computeRatio() {
        // Example: 17 ids queued and 5 still waiting gives (12 << 12) / 17 = 49152 / 17 = 2891,
        // about 0.71 of 4096.
        return queueTotal != 0 ? ((queueTotal - queueCount) << 12) / queueTotal : -4096;
    }

    private static boolean isScrollingKind(int type) {
        // True for every type except 0, 1, 3, 4 and 12.
        return type != 0 && type != 1 && type != 12 && type != 3 && type != 4;
    }

    /** In mode 9, starts sound 5 the way playMenuMusic starts sound 0. */
    public final void onSelectPressed() {
        if (gameMode == 9) {
            // Does nothing in any mode but 9.
            startTransition(8, 5, -1L);
            queueScreen(5, 100);
        }
    }

    /** Starts the menu music. */
    public final void playMenuMusic() {
        // Called by handleKey on page 3 and by onStateChange when state 3 is entered from 2 or 10.
        startTransition(8, 0, -1L);
        queueScreen(0, 1);
    }

    public final void onHide() {}

    /** Handles the action command for the current state. */
    public final void handleAction() {
        int state = peekState();
        // States 6 and 1 ignore the action. In state 3 the current screen is stored in
        // savedReturnState before state 9 is pushed, so that entering state 3 from 9 can show that
        // screen again.
        if (state != 6 && state != 1) {
            if (state == 5) {
                continueGame();
            } else if (state == 3 && BitmapFont.isLoaded(0)) {
                rememberScreen();
                savedReturnState = currentScreen;
                pushState(9);
            }
        }
    }

    /** In state 3, moves on from page 3 to the main menu, or deactivates on page 28. */
    public final void handleKey(int pageId) {
        if (peekState() == 3) {
            if (pageId == 3) {
                // Any other page, or any state but 3, leaves everything unchanged.
                playMenuMusic();
                showScreen(4);
            } else if (pageId == 28) {
                setActive(false);
            }
        }
    }

    /** Toggles the key prompt of page 3 while in state 3 and rebuilds the page. */
    public final void togglePrompt(int pageId) {
        if (peekState() == 3 && pageId == 3) {
            promptVisible = !promptVisible;
            // The page is rebuilt so the flipped flag takes effect on screen.
            buildLayout(pageId);
        }
    }

    /** Appends to the ring buffer, growing it by 10 when full. */
    public final void enqueue(int id) {
        // An empty queue is replaced by a fresh 10-slot array, and head and total restart, so
        // computeRatio measures only the current batch.
        if (queueCount == 0) {
            queue = new int[10];
            queueHead = 0;
            queueTotal = 0;
        }
        int capacity = queue.length;
        // When full, the part from head to the end is copied first and the wrapped part from 0 to
        // head after it, so the oldest id lands at index 0. Example: capacity 10, head 7: slots 7
        // to 9 move to 0 to 2, slots 0 to 6 move to 3 to 9, and the new id goes to slot 10.
        if (queueCount == capacity) {
            int[] grown = new int[capacity + 10];
            int tail = capacity - queueHead;
            System.arraycopy(queue, queueHead, grown, 0, tail);
            System.arraycopy(queue, 0, grown, tail, queueHead);
            queue = grown;
            queueHead = 0;
            capacity += 10;
        }
        // The free slot follows the live ones; e.g. head 8, count 1, capacity 10 gives slot 9.
        queue[(queueHead + queueCount) % capacity] = id;
        queueCount++;
        // queueTotal counts every id added since the last reset and is not lowered here;
        // computeRatio compares it with queueCount.
        queueTotal++;
    }

    private void onStateChange(int oldState, int newState) {
        // Dispatches on the new state; several branches also test the old state, and new states
        // without a case do nothing.
        switch (newState) {
        case 1:
            // State 1 queues 17 ids in this order; duplicates such as 35 twice and 42 four times
            // are kept, since enqueue does not check for them.
            enqueue(37);
            enqueue(1);
            enqueue(2);
            enqueue(38);
            enqueue(35);
            enqueue(0);
            enqueue(35);
            enqueue(34);
            enqueue(36);
            enqueue(3);
            enqueue(4);
            enqueue(39);
            enqueue(32);
            enqueue(42);
            enqueue(42);
            enqueue(42);
            enqueue(42);
            break;

        case 7:
        case 8:
            enqueue(0);
            enqueue(4);
            enqueue(42);
            break;

        case 6:
            // Entering state 6 drops the background image and sets tipTimer to 15000, then falls
            // through so changeState runs just as for states 5 and 10.
            backgroundImage = null;
            tipTimer = 15000;
        case 5:
        case 10:
            changeState(newState, oldState);
            break;

        case 4:
            // Screen 30 is shown only when coming from 5 or 6; from 5 the current screen is
            // remembered first. Any other old state does nothing.
            if (oldState == 5 || oldState == 6) {
                if (oldState == 5) {
                    rememberScreen();
                }
                showScreen(30);
            }
            break;

        case 9:
            // handleAction stores the return screen before pushing this state.
            showScreen(2);
            break;

        case 2:
        case 11:
            // Leaving states 4, 5 or 6 stops the game and clears the screen; the cached items and
            // labels are dropped from any old state. State 11 queues 40 ahead of 4, 42, 42.
            if (oldState == 4 || oldState == 5 || oldState == 6) {
                stopGame();
                clearScreen();
            }
            cachedItems = null;
            cachedLabels = null;
            if (newState == 11) {
                enqueue(40);
            }
            enqueue(4);
            enqueue(42);
            enqueue(42);
            break;

        case 3:
            // The screen depends on where state 3 is entered from: 2 or 10 show screen 4 and start
            // the menu music; 1 shows screen 0 when BitmapFont.currentSet is -1, else 1; 7 shows
            // 5; 8 shows 1; 9 shows savedReturnState. Any other old state keeps the current
            // screen.
            if (oldState == 2 || oldState == 10) {
                showScreen(4);
                playMenuMusic();
            } else if (oldState == 1) {
                if (BitmapFont.currentSet == -1) {
                    showScreen(0);
                } else {
                    showScreen(1);
                }
            } else if (oldState == 7) {
                showScreen(5);
            } else if (oldState == 8) {
                showScreen(1);
            } else if (oldState == 9) {
                showScreen(savedReturnState);
            }
            break;
        }
    }

    /** Builds the rows for the given screen. */
    protected final BitmapFont buildRowsForState(int stateCode, int parentScreen) {
        // Screens 9 and 10 get titled rows, 11 gets info text, 8 and 33 get a menu; every other
        // code returns null, which callers must handle.
        switch (stateCode) {
        case 9:
            return buildTitledRow(stateCode, 9, parentScreen, 42, null, getText(41));

        case 10:
            return buildTitledRow(stateCode, 9, parentScreen, 59,
                new char[][] { new char[0], pauseLabel }, getText(40));

        case 11:
            return buildInfoText(stateCode, parentScreen);

        case 8:
        case 33: {
            // A value row comes first, then items; screen 33 stops after the first two items,
            // while screen 8 also adds items leading to 11 and 12.
            addValueRow(stateCode, 1, getText(31), -2, parentScreen, this.footerText, this.backLabel, this.defaultStyle);
            addItem(stateCode, 0, getText(41), null, 9, this.textFont);
            addItem(stateCode, 1, getText(40), null, 10, this.textFont);
            if (stateCode != 33) {
                addItem(stateCode, 11, getText(65921), null, 11, this.textFont);
                addItem(stateCode, 9, getText(33), null, 12, this.textFont);
            }
            return buildMenu();
        }
        }
        return null;
    }

    /**
     * Lays out entries from index from up to but not including to, each entry being an array of
     * lines, and returns the y just below the last one. With g null nothing is drawn but y still
     * advances, so the same call measures the height.
     */
    private static int drawEntries(Graphics g, int x, int y, int valueOffset, char[][][] entries, int from, int to,
                             BitmapFont left, BitmapFont right, boolean headerOffset) {
        int cy = headerOffset ? y + 1 : y;
        for (int i = from; i < to; i++) {
            char[][] entry = entries[i];
            int colonLine = -1, colonPos = -1;
            // Finds the first line of the entry that contains a colon; if no line does, colonPos
            // ends at -1 and every line is drawn on the left.
            for (int ln = 0; ln < entry.length; ln++) {
                colonPos = new String(entry[ln]).indexOf(":");
                if (colonPos >= 0) { colonLine = ln; break; }
            }
            for (int ln = 0; ln < entry.length; ln++) {
                if (colonPos >= 0) {
                    // Lines above the colon line go on the left; lines below it go right at x +
                    // valueOffset in the right font, but both advance y by the left font's height.
                    if (colonLine > ln) {
                        if (g != null) {
                            left.drawString(g, entry[ln], x, cy, 0x14);
                        }
                        cy += left.getHeight();
                    } else if (colonLine < ln) {
                        if (g != null) {
                            right.drawString(g, entry[ln], x + valueOffset, cy, 0x18);
                        }
                        cy += left.getHeight();
                    } else if (colonLine == ln) {
                        // Text before the colon goes left, the rest right-aligned
                        if (g != null) {
                            left.drawSubstring(g, entry[ln], 0, colonPos, x, cy, 0x14);
                            // Example: "Score:120" has colonPos 5, so the left font draws the 5
                            // chars "Score" and the right font draws 9 - 6 = 3 chars, "120".
                            right.drawSubstring(g, entry[ln], colonPos + ":".length(),
                                    entry[ln].length - (colonPos + ":".length()), x + valueOffset, cy, 0x18);
                        }
                        // Both halves share one line, so y advances by the taller of the two
                        // fonts.
                        cy += Math.max(left.getHeight(), right.getHeight());
                    }
                } else {
                    if (g != null) {
                        left.drawString(g, entry[ln], x, cy, 0x14);
                    }
                    cy += left.getHeight();
                }
            }
            // Each entry is followed by a one-pixel gap, or two with headerOffset, which also
            // starts the first entry one pixel lower.
            cy++;
            if (headerOffset) {
                cy++;
            }
        }
        return cy;
    }

    /** Handles directional key input for the given screen. */
    public final void handleInput(BitmapFont menu, int stateCode) {
        // When leftArrowTimer holds -21555 it is set to 0 before the decrement below.
        if (leftArrowTimer == -21555) {
            leftArrowTimer = 0;
        }
        // All four arrow timers drop by one on each call; a timer set to 3 on a press reaches 0
        // after three more calls.
        leftArrowTimer--;
        rightArrowTimer--;
        upArrowTimer--;
        downArrowTimer--;
        // Mask 0x8004 sets the up timer and clears the down one; otherwise mask 0x10100 does the
        // reverse.
        if (!isPressed(0x8004)) {
            if (isPressed(0x10100)) {
                upArrowTimer = 0;
                downArrowTimer = 3;
            }
        } else {
            upArrowTimer = 3;
            downArrowTimer = 0;
        }
        switch (stateCode) {
        case 19:
        case 18: {
            // Steps trackIndex through 0 to 20 with wrap-around: 0x20010 goes back, 0x40040
            // forward. With syncTrack set, savedTrack follows it and is later written by
            // saveState. The redraw uses the menu's first id, so the menu needs at least one.
            int row = trackIndex;
            if (isPressed(0x20010)) {
                row--;
                if (row < 0) {
                    row = 20;
                }
                trackIndex = row;
                if (syncTrack) {
                    savedTrack = row;
                }
                showScreen(menu.getIds()[0]);
                leftArrowTimer = 3;
                rightArrowTimer = 0;
            } else if (isPressed(0x40040)) {
                row++;
                if (row == 21) {
                    row = 0;
                }
                trackIndex = row;
                if (syncTrack) {
                    savedTrack = row;
                }
                showScreen(menu.getIds()[0]);
                leftArrowTimer = 0;
                rightArrowTimer = 3;
            }
            break;
        }

        case 21:
        case 22: {
            // Same stepping for itemIndex over 0 to 17, redrawing the screen passed in.
            int item = itemIndex;
            if (isPressed(0x20010)) {
                if (--item < 0) {
                    item = 17;
                }
                itemIndex = item;
                showScreen(stateCode);
                leftArrowTimer = 3;
                rightArrowTimer = 0;
            } else if (isPressed(0x40040)) {
                if (++item >= 18) {
                    item = 0;
                }
                itemIndex = item;
                showScreen(stateCode);
                leftArrowTimer = 0;
                rightArrowTimer = 3;
            }
            break;
        }

        case 26:
        case 25: {
            int current = orderedValue;
            int dir = isPressed(0x20010) ? -1 : ((isPressed(0x40040)) ? 1 : 0);
            if (dir != 0) {
                // Finds where orderedValue sits in the 10-entry rowOrder and moves to the next or
                // previous position, wrapping 10 to 0 and -1 to 9; orderedValue becomes the entry
                // stored there.
                int scan = current;
                for (int i = 0; i < 10; i++) {
                    if (rowOrder[i] == current) {
                        scan = i;
                        break;
                    }
                }
                scan += dir;
                if (scan == 10) {
                    scan = 0;
                } else if (scan < 0) {
                    scan = 9;
                }
                orderedValue = rowOrder[scan];

                showScreen(stateCode);
                leftArrowTimer = dir == -1 ? 3 : 0;
                rightArrowTimer = dir == 1 ? 3 : 0;
            }
            // In these two states the up and down timers drop a second time in the same call.
            upArrowTimer--;
            downArrowTimer--;
            break;
        }

        case 24: {
            int pos = achievementIndex;
            if (isPressed(0x20010)) {
                // achievementIndex steps over 0 to 17 and skips 2, 3 and 9; e.g. going back from 4
                // passes 3 and 2 and lands on 1, and going forward from 8 lands on 10.
                do {
                    pos--;
                    if (pos < 0) {
                        pos = 17;
                    }
                } while (pos == 3 || pos == 2 || pos == 9);
                achievementIndex = pos;
                showScreen(stateCode);
                leftArrowTimer = 3;
                rightArrowTimer = 0;
            } else if (isPressed(0x40040)) {
                do {
                    pos++;
                    if (pos >= 18) {
                        pos = 0;
                    }
                } while (pos == 3 || pos == 2 || pos == 9);
                achievementIndex = pos;
                showScreen(stateCode);
                leftArrowTimer = 0;
                rightArrowTimer = 3;
            }
            break;
        }
        }
    }

    /** Handles typed cheat codes ('#' followed by four digits). */
    public final void handleCommand(String cmd) {
        // Compares the whole string exactly and the first match wins; #1983 and #1989 act only in
        // gameMode 9, and any other string changes nothing.
        if (cmd.equals("#9668")) {
            debugOverlay = !debugOverlay;
        } else if (cmd.equals("#2345")) {
            debugFlag = !debugFlag;
        } else if (cmd.equals("#3242")) {
            // A value of 0 or more becomes -1, and a negative value becomes 0.
            drawState = drawState >= 0 ? -1 : 0;
        } else if (cmd.equals("#8740")) {
            // Codes #8740 to #8749 copy presets[0] to presets[9] into presetValue, which saveState
            // stores.
            presetValue = presets[0];
        } else if (cmd.equals("#8741")) {
            presetValue = presets[1];
        } else if (cmd.equals("#8742")) {
            presetValue = presets[2];
        } else if (cmd.equals("#8743")) {
            presetValue = presets[3];
        } else if (cmd.equals("#8744")) {
            presetValue = presets[4];
        } else if (cmd.equals("#8745")) {
            presetValue = presets[5];
        } else if (cmd.equals("#8746")) {
            presetValue = presets[6];
        } else if (cmd.equals("#8747")) {
            presetValue = presets[7];
        } else if (cmd.equals("#8748")) {
            presetValue = presets[8];
        } else if (cmd.equals("#8749")) {
            presetValue = presets[9];
        } else if (cmd.equals("#8786")) {
            freeMode = !freeMode;
        } else if (cmd.equals("#8463")) {
            balance = 359000;
        } else if (cmd.equals("#1983") && gameMode == 9) {
            restart(0, 0, 0);
        } else if (cmd.equals("#1989") && gameMode == 9) {
            balance = 359000;
            restart(0, 0, 0);
        } else if (cmd.equals("#6736")) {
            unlockLevel = 17;
        } else if (cmd.equals("#2666")) {
            extraMode = !extraMode;
        } else if (cmd.equals("#2667")) {
            int frame;
            // Outside mode 1 the frame is secondaryId - 229, or secondaryId - 216 + 10 when that
            // is negative; the next frame is frame + 1, or 0 once frame is 13 or more. Example:
            // secondaryId 222 gives -7, then 16, so the next frame is 0. In mode 1 the frame is
            // primaryId - 220 and wraps to 0 after 8.
            if (gameMode != 1) {
                frame = getSecondaryId() - 229;
                if (frame < 0) {
                    frame = getSecondaryId() - 216 + 10;
                }
            } else {
                frame = getPrimaryId() - 220;
            }
            switch (gameMode) {
            case 1:
                if (frame < 8) {
                    frame++;
                } else {
                    frame = 0;
                }
                setPrimaryId(primaryIdAt(frame));
                break;

            default:
                setSecondaryId(secondaryIdAt(frame < 8 ? frame + 1 : (frame >= 13 ? 0 : frame + 1)));
            }
            needsRefresh = false;
        }
    }

    /** Writes every persistent state field to the stream. */
    public final boolean saveState(DataOutputStream dos) {
        // Field order here must match loadState exactly. A null profileText becomes an empty array
        // first so writeUTF always gets a string; playerName must be non-null.
        try {
            dos.writeUTF(new String(playerName));
            if (profileText == null) {
                profileText = new char[0];
            }
            dos.writeUTF(new String(profileText));
            dos.writeInt(savedTrack);
            dos.writeInt(unlockLevel);
            short[] trackScores = getTrackData();
            for (int i = 0; i < 21; i++) {
                dos.writeShort(trackScores[i]);
            }
            dos.writeInt(totalCount);
            dos.writeInt(bestCount);
            dos.writeInt(lastCount);
            dos.writeInt(peakCount);
            dos.writeInt(rankCount);
            dos.writeInt(presetValue);
            // The constant 18 is the slot count for the item loop below; loadState reads it and
            // throws it away.
            dos.writeInt(18);
            dos.writeInt(saveVersion);
            for (int i = 0; i < 18; i++) {
                dos.writeInt(itemValues[i]);
                dos.writeInt(itemLevels[i]);
            }
            // Stored inverted: 0 means true and 1 means false, matching loadState's == 0 test.
            dos.writeInt(settingEnabled ? 0 : 1);
            dos.writeInt(savedCount);
            dos.writeInt(savedTotal);
            // Writes as many shorts as records holds now; loadState reads records.length shorts,
            // so the length must be the same at load time.
            for (int i = 0; i < records.length; i++) {
                dos.writeShort(records[i]);
            }
            dos.writeInt(progressLevel);
            for (int i = 0; i < 21; i++) {
                // A null levelScores writes 21 zeros so the layout after it stays fixed.
                dos.writeInt(levelScores != null ? levelScores[i] : 0);
            }
            for (int i = 0; i < 18; i++) {
                // The int values are cut to 16 bits and read back as signed shorts; e.g. 40000
                // would load as -25536.
                dos.writeShort(itemBest[i]);
                dos.writeShort(itemLast[i]);
            }
            dos.writeBoolean(hasSave);
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < 4; j++) {
                    dos.writeInt(itemParts[i][j]);
                }
            }
            dos.writeInt(savedFlags);
            for (int i = 0; i < 18; i++) {
                // A null itemOwned writes false for all 18 slots.
                dos.writeBoolean(itemOwned != null && itemOwned[i]);
            }
            dos.writeInt(selectedSlot);
            dos.writeLong(playTime);
            dos.writeInt(lastSlot);
            dos.writeBoolean(completed);
            return true;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /** Reads every persistent state field from the stream. */
    public final void loadState(DataInputStream dis) {
        try {
            // Reads the fields in the same order saveState writes them; a short or truncated
            // stream ends in rethrow.
            playerName = dis.readUTF().toCharArray();
            profileText = dis.readUTF().toCharArray();
            savedTrack = dis.readInt();
            unlockLevel = dis.readInt();
            short[] rawScores = new short[21];
            int si = 0;
            while (si < 21) {
                rawScores[si] = dis.readShort();
                si++;
            }
            setTrackData(rawScores);
            totalCount = dis.readInt();
            bestCount = dis.readInt();
            lastCount = dis.readInt();
            peakCount = dis.readInt();
            rankCount = dis.readInt();
            presetValue = dis.readInt();
            dis.readInt();
            saveVersion = dis.readInt();
            int[] readValues = new int[18], readLevels = new int[18];
            for (int i = 0; i < 18; i++) {
                readValues[i] = dis.readInt();
                // A stored zero is replaced by a default from baseStat; e.g. a base of 35 gives 35
                // * 10 * 100 / 100 = 350.
                if (readValues[i] == 0) {
                    readValues[i] = baseStat(statTable[i], 2) * 10 * 100 / 100;
                }
                readLevels[i] = dis.readInt();
            }
            itemValues = readValues;
            itemLevels = readLevels;
            // Runs only after both item arrays are in place.
            recalculate();
            settingEnabled = dis.readInt() == 0;
            setSavedCount(dis.readInt());
            setSavedTotal(dis.readInt());
            // records keeps its array and is overwritten element by element, so the loaded count
            // equals its current length.
            short[] loadedRecords = new short[records.length];
            int pi = 0;
            while (pi < records.length) {
                loadedRecords[pi] = dis.readShort();
                records[pi] = loadedRecords[pi];
                pi++;
            }
            int levelIdx = 0;
            progressLevel = dis.readInt();
            int[] readScores = new int[21];
            while (levelIdx < 21) {
                readScores[levelIdx] = dis.readInt();
                levelIdx++;
            }
            // Progress is applied only after all 21 level scores are read.
            setProgress(progressLevel, readScores);
            itemBest = new int[18];
            itemLast = new int[18];
            for (int j = 0; j < 18; j++) {
                itemBest[j] = dis.readShort();
                itemLast[j] = dis.readShort();
            }
            hasSave = dis.readBoolean();
            // The item arrays are rebuilt at fixed sizes, 18 rows of 4 parts and 18 owned flags.
            itemParts = new int[18][];
            for (int ri = 0; ri < 18; ri++) {
                itemParts[ri] = new int[4];
                for (int ci = 0; ci < 4; ci++) {
                    itemParts[ri][ci] = dis.readInt();
                }
            }
            savedFlags = dis.readInt();
            itemOwned = new boolean[18];
            for (int j = 0; j < 18; j++) {
                itemOwned[j] = dis.readBoolean();
            }
            selectedSlot = dis.readInt();
            playTime = dis.readLong();
            lastSlot = dis.readInt();
            completed = dis.readBoolean();
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private int[] rowOrder;
    /**
     * Static, so one value is shared by all instances; saveState writes it and loadState replaces
     * it.
     */
    private static int saveVersion = -1;
    protected int drawState;
    protected boolean altRowsLaidOut;
    protected boolean listReady;
    protected boolean dirty;

    private int[] stateStack;
    /**
     * Index of the top entry in stateStack; peekState returns that entry.
     */
    private int stackTop;
    private int[] queue;
    /**
     * Index of the oldest id in the ring buffer; queueCount is the number of live ids and
     * queueTotal the number added since the last reset.
     */
    private int queueHead;
    private int queueCount;
    private int queueTotal;
    /**
     * Screen to show again when state 3 is entered from state 9; set in handleAction.
     */
    private int savedReturnState;
    private int[] history;
    private int navCount;

    private int getElapsed() {
        long ms = currentFrameTime - lastFrameTime;
        // When either timestamp is still 0, elapsed time is reported as 0x8F instead of the real
        // difference.
        if (lastFrameTime == 0 || currentFrameTime == 0) ms = 0x8F;
        return (int) ms;
    }

    private char[] selectLabel;
    private char[] backLabel;
    private char[] footerText;
    private char[] yesLabel;
    private char[] noLabel;
    private char[] exitLabel;
    private char[] pauseLabel;
    private char[] deleteLabel;
    private char[] scrollUpHint;
    private char[] scrollDownHint;

    BitmapFont iconSet;
    BitmapFont garageSet;
    Image backgroundImage;
    private Image introImage;

    /**
     * Set to 15000 when state 6 is entered.
     */
    private int tipTimer;

    private long lastFrameTime;
    private long currentFrameTime;

    int achievementIndex;
    private int currentIndex;
    private int scrollState;

    private BitmapFont textFont;
    private BitmapFont counterFont;
    private BitmapFont defaultStyle;
    private BitmapFont footerRow;
    private BitmapFont accentStyle;
    private BitmapFont listPage;
    private BitmapFont buttonRow;
    private BitmapFont listRow;

    int selectedIndex;

    /**
     * The arrow timers are set to 3 or 0 in handleInput and counted down by one on each call.
     */
    private int downArrowTimer;
    private int holdTimer;
    private int upArrowTimer;
    private int rightArrowTimer;
    int leftArrowTimer;
    public int rowIndex;
    boolean promptVisible;

    private char[] playerName;
}
