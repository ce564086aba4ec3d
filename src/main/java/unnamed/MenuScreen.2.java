package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Screen-state logic on top of BaseCanvas2. States form a stack in menuCursors, with idleCounter
 * indexing the top entry. Every push, pop or replace reports the old and new top to
 * onStateChanged.
 */
public final class MenuScreen extends BaseCanvas2 implements Runnable, PlayerListener {
    private int[] boundsCache;
    protected int speedLevel;
    private int cursorIndex;
    private int scrollOffset;
    private int gridZ;
    private short[] columnOffsets;
    private boolean[] columnVisible;
    private int menuPhase;
    private int[] fieldPositions;
    private char[] hintText2;
    private char[] bannerText;
    private char[] buyUrl;
    private long previousTimeMillis;
    private long endTime;
    private int elapsedTime;
    private int delayCounter;
    private int baseY;

    /**
     * Writes four values in a fixed order that loadState reads back in the same order. Adding or
     * reordering a field here needs the same change there, or existing saves are misread. Any I/O
     * failure is rethrown, never reported as false.
     */
    public final boolean saveState2(DataOutputStream out) {
        try {
            out.writeBoolean(getOption(17));
            out.writeInt(AssetLoader.language);
            out.writeBoolean(this.hintsShown);
            out.writeBoolean(isSoundEnabled());
            return true;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private int[] menuCursors;
    private int idleCounter;

    /**
     * Reads the four values in saveState2's order. A truncated stream throws through rethrow,
     * possibly after earlier fields are already applied.
     */
    public final void loadState(DataInputStream in) {
        try {
            setOption(17, in.readBoolean());
            AssetLoader.language = in.readInt();
            this.hintsShown = in.readBoolean();
            setSoundEnabled(in.readBoolean());
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private final void paintContent(Graphics g) {
        drawFrame(g, this.titleText, this.hintText);
    }

    /**
     * Fixed-point ratio with 4096 as 1.0. Shift binds looser than minus, so this is ((queueTotal -
     * baseY) << 12) / queueTotal. With queueTotal 200 and baseY 50 that is 614400 / 200 = 3072,
     * i.e. 0.75.
     */
    private int computeRatio() {
        if (queueTotal != 0) {
            return (queueTotal - baseY << 12) / queueTotal;
        }
        // A zero total yields -1.0 instead of a division by zero.
        return -4096;
    }

    /**
     * True for every kind except 0, 1, 3, 4 and 12.
     */
    private static boolean isSpecialKind(int kind) {
        return (kind == 0 || kind == 1 || kind == 12 || kind == 3 || kind == 4) ? false : true;
    }

    private int queueTotal;
    private AssetLoader activeMenu;
    /**
     * Falls back to 142 while either timestamp is still 0. Otherwise the difference is truncated
     * to int.
     */
    private int elapsedTime() {
        long elapsed = endTime - previousTimeMillis;
        if (previousTimeMillis == 0 || endTime == 0) {
            elapsed = 142;
        }
        return (int) elapsed;
    }

    AssetLoader iconSet;
    AssetLoader garageMenu;
    Image backgroundImage;
    int selectedIndex;
    char[][] lineBuffer;

    /**
     * Conditions are checked in priority order. 10 or canSkip gives 216, 11 or raceOver gives 217,
     * 12 or newly taking position 0 gives 218, and 13 or newly leaving it gives 219. Only when
     * none applies does option pick among texts 229..238; -1 asks for a weighted random pick.
     */
    protected final int nextMenuState(int option) {
        if (!canSkip() && option != 10) {
            if (!this.raceOver && option != 11) {
                boolean tookLead = !isAtStart() && playerPosition() == 0 && this.previousPosition != 0;
                if (!tookLead && option != 12) {
                    boolean lostLead = !isAtStart() && playerPosition() != 0 && this.previousPosition == 0;
                    if (!lostLead && option != 13) {
                        pick: {
                            if (option == -1) {
                                // weighted random pick among the message groups that fit the current race
                                this.columnOffsets = new short[]{9, 3, 3, 9, 3, 3, 18, 17, 18, 17};
                                // Each columnOffsets entry is the weight of group i, which yields
                                // text 229 + i. columnVisible marks the groups eligible this time.
                                this.columnVisible = new boolean[this.columnOffsets.length];
                                int i = 0;
                                while (i < this.columnVisible.length) {
                                    this.columnVisible[i] = false;
                                    i++;
                                }
                                short carRank = ((GameScreen) this).carRanks[0];
                                int totalWidth = 0;
                                // Groups 0 and 3 are eligible only on lap 0. Ranks up to 2 use
                                // groups 0-2, higher ranks use 3-5, so at least two groups are
                                // always eligible.
                                if (carRank <= 2) {
                                    if (isAtStart()) {
                                        this.columnVisible[0] = true;
                                        totalWidth = 0 + this.columnOffsets[0];
                                    }
                                    this.columnVisible[1] = true;
                                    totalWidth += this.columnOffsets[1];
                                    this.columnVisible[2] = true;
                                    totalWidth += this.columnOffsets[2];
                                }
                                if (carRank > 2) {
                                    if (isAtStart()) {
                                        this.columnVisible[3] = true;
                                        totalWidth += this.columnOffsets[3];
                                    }
                                    this.columnVisible[4] = true;
                                    totalWidth += this.columnOffsets[4];
                                    this.columnVisible[5] = true;
                                    totalWidth += this.columnOffsets[5];
                                }
                                // Groups 6-9 need a lap past 0 and a position change since
                                // previousPosition. The two pairs are never eligible together.
                                if (!isAtStart() && playerPosition() < this.previousPosition) {
                                    this.columnVisible[6] = true;
                                    totalWidth += this.columnOffsets[6];
                                    this.columnVisible[7] = true;
                                    totalWidth += this.columnOffsets[7];
                                }
                                if (!isAtStart() && playerPosition() > this.previousPosition) {
                                    this.columnVisible[8] = true;
                                    totalWidth += this.columnOffsets[8];
                                    this.columnVisible[9] = true;
                                    totalWidth += this.columnOffsets[9];
                                }
                                option = 0;
                                int startX = 0;
                                // Example: rank 2 on lap 0 makes groups 0, 1 and 2 eligible with
                                // weights 9, 3 and 3, total 15. Group 0 covers 0-9, group 1 covers
                                // 9-12 and group 2 covers 12-15, so a draw of 10 picks group 1. A
                                // shared bound goes to the earlier group.
                                int centerX = AssetLoader.randomBetween(0, totalWidth);
                                while (option < this.columnOffsets.length) {
                                    if (this.columnVisible[option]) {
                                        short w = this.columnOffsets[option];
                                        if (startX <= centerX && startX + w >= centerX) {
                                            break pick;
                                        }
                                        startX += w;
                                    }
                                    option++;
                                }
                                // Reached only when no eligible interval contains the draw; group
                                // 0 is used.
                                option = 0;
                            }
                        }
                        // Sized from text 229 + option. A case writing more slots than this length
                        // throws.
                        char[][] lines = new char[BaseCanvas.countLines(229 + option)][];
                        this.lineBuffer = lines;
                        // These returns leave commentId unchanged, unlike the forced branches
                        // below. handleCommand stores the result itself.
                        switch (option) {
                            case 0:
                                lines[0] = getNameChars(this.playerCar);
                                return 229;
                            case 1: {
                                // Uses carRanks[0] where the other cases use playerPosition().
                                short targetCarRank = ((GameScreen) this).carRanks[0];
                                this.lineBuffer[0] = BaseCanvas.getText(67 + GameScreen.encodedTitles[this.lap]);
                                this.lineBuffer[1] = getNameChars(this.playerCar);
                                this.lineBuffer[2] = positionText(targetCarRank);
                                return 230;
                            }
                            case 2:
                                lines[0] = getNameChars(this.playerCar);
                                return 231;
                            case 3:
                                lines[0] = getNameChars(this.playerCar);
                                return 232;
                            case 4:
                                lines[0] = getNameChars(this.playerCar);
                                return 233;
                            case 5:
                                lines[0] = getNameChars(this.playerCar);
                                return 234;
                            case 6: {
                                int targetZ = playerPosition();
                                this.lineBuffer[0] = BaseCanvas.getText(67 + GameScreen.encodedTitles[this.lap]);
                                this.lineBuffer[1] = getNameChars(this.playerCar);
                                this.lineBuffer[2] = positionText(targetZ);
                                return 235;
                            }
                            case 7: {
                                int leaderZ = playerPosition();
                                this.lineBuffer[0] = getNameChars(this.playerCar);
                                this.lineBuffer[1] = positionText(leaderZ);
                                return 236;
                            }
                            case 8: {
                                int leaderZ2 = playerPosition();
                                this.lineBuffer[0] = getNameChars(this.playerCar);
                                this.lineBuffer[1] = positionText(leaderZ2);
                                return 237;
                            }
                            case 9: {
                                int leaderZ3 = playerPosition();
                                this.lineBuffer[0] = getNameChars(this.playerCar);
                                this.lineBuffer[1] = positionText(leaderZ3);
                                return 238;
                            }
                            // Any option outside 0-9 reuses the layout and text of 236.
                            default: {
                                int leaderZ4 = playerPosition();
                                this.lineBuffer = new char[BaseCanvas.countLines(236)][];
                                this.lineBuffer[0] = getNameChars(this.playerCar);
                                this.lineBuffer[1] = positionText(leaderZ4);
                                return 236;
                            }
                        }
                    }
                    this.lineBuffer = new char[BaseCanvas.countLines(219)][];
                    this.lineBuffer[0] = getNameChars(carAtPosition(0));
                    this.lineBuffer[1] = getNameChars(this.playerCar);
                    this.commentId = 219;
                    return 219;
                }
                this.lineBuffer = new char[BaseCanvas.countLines(218)][];
                this.lineBuffer[0] = getNameChars(this.playerCar);
                this.lineBuffer[1] = BaseCanvas.getText(67 + GameScreen.encodedTitles[this.lap]);
                this.commentId = 218;
                return 218;
            }
            this.lineBuffer = new char[BaseCanvas.countLines(217)][];
            this.lineBuffer[0] = getNameChars(carAtPosition(0));
            this.commentId = 217;
            return 217;
        }
        // Lap countdown shown as text: on lap 12 the third line reads "5".
        int width = 17 - this.lap;
        this.lineBuffer = new char[BaseCanvas.countLines(216)][];
        this.lineBuffer[0] = BaseCanvas.getText(67 + GameScreen.encodedTitles[this.lap]);
        this.lineBuffer[1] = getNameChars(carAtPosition(0));
        this.lineBuffer[2] = ("" + width).toCharArray();
        this.commentId = 216;
        return 216;
    }

    /**
     * Returns the text between the first open and the first close. If either is missing, or the
     * first close is not after the open, str comes back whole, even when a later close exists.
     */
    private static String substringBetween(String str, String open, String close, boolean includeOpen) {
        int at = str.indexOf(open);
        if (at != -1) {
            int e = str.indexOf(close);
            if (e != -1 && e > at) {
                return str.substring(at + open.length(), e);
            }
        }
        return str;
    }
    public final int peekState() {
        return menuCursors[idleCounter];
    }

    public final void markStartTime() {
        previousTimeMillis = System.currentTimeMillis();
    }

    public final void startPlayback() {
        super.setEnabled(5, true);
    }

    /**
     * peekState still sees the state being left here, so the hint is restored only when leaving 4
     * or 5.
     */
    public final int popState() {
        this.titleText = null;
        if (peekState() == 5 || peekState() == 4) {
            this.hintVisible = true;
            this.hintText = this.hintText2;
        } else {
            this.hintText = null;
        }
        // Arguments evaluate left to right: the first is the state being left, the second the new
        // top after the decrement. Popping at idleCounter 0 throws ArrayIndexOutOfBoundsException.
        onStateChanged(menuCursors[idleCounter], menuCursors[--idleCounter]);
        refreshLayout();
        return menuCursors[idleCounter];
    }

    /**
     * The stack holds ten entries including the root. A push at idleCounter 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void pushState(int option) {
        int previousState = menuCursors[idleCounter];
        int idleCounter = this.idleCounter + 1;
        this.idleCounter = idleCounter;
        menuCursors[this.idleCounter] = option;
        onStateChanged(previousState, option);
    }

    /**
     * Swaps the top entry without changing depth.
     */
    public final void replaceState(int option) {
        int previousState = menuCursors[idleCounter];
        menuCursors[idleCounter] = option;
        onStateChanged(previousState, option);
    }

    /**
     * Reacts to the new top state, with previousState choosing the transition. States not listed
     * do nothing.
     */
    private void onStateChanged(int previousState, int newState) {
        switch (newState) {
            case 1:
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
            case 2:
            case 11:
                // Leaving 4, 5 or 6 for 2 or 11 tears the race down before the menu is rebuilt.
                if (previousState == 4 || previousState == 5 || previousState == 6) {
                    leaveRace();
                    freeResources();
                }
                this.titleText = null;
                this.hintText = null;
                if (newState == 11) {
                    enqueue(40);
                }
                enqueue(4);
                enqueue(42);
                enqueue(42);
                break;
            case 3:
                // From 2 or 10, opens menu 4 and resets the selection. From 1, opens 0 when
                // language is -1, else 1. From 7 it opens 5, from 8 it opens 1, and from 9 it
                // opens 0. Any other predecessor opens nothing.
                if (previousState != 2 && previousState != 10) {
                    if (previousState != 1) {
                        if (previousState != 7) {
                            if (previousState != 8) {
                                if (previousState != 9) {
                                    break;
                                } else {
                                    openMenu(0);
                                    break;
                                }
                            } else {
                                openMenu(1);
                                break;
                            }
                        } else {
                            openMenu(5);
                            break;
                        }
                    } else if (AssetLoader.language == -1) {
                        openMenu(0);
                        break;
                    } else {
                        openMenu(1);
                        break;
                    }
                } else {
                    openMenu(4);
                    resetSelection();
                    break;
                }
            case 4:
                // Only a return from 5 or 6 reopens menu 30; refreshLayout runs only for 5.
                if ((previousState == 5 || previousState == 6) ? true : false) {
                    if (previousState == 5) {
                        refreshLayout();
                    }
                    openMenu(30);
                    break;
                }
                break;
            case 6:
                // State 6 loads sponsor assets once and keeps them until clearSponsors. It also
                // sets elapsedTime to 15000 before sharing enterState with 5 and 10.
                if (this.activeMenu == null) {
                    this.activeMenu = AssetLoader.load("/sponsors.uspac", "/sponsors.png");
                }
                this.backgroundImage = null;
                this.elapsedTime = 15000;
                // falls through
            case 5:
            case 10:
                enterState(newState, previousState);
                break;
            case 7:
            case 8:
                enqueue(0);
                enqueue(4);
                enqueue(42);
                break;
            case 9:
                openMenu(2);
                break;
        }
    }

    private AssetLoader baseFont;

    public final void onEnterScreen() {
        if (this.gameState == 9) {
            startAnimation(8, 5, -1);
            setAnimationSpeed(5, 100);
        }
    }

    /**
     * True while the player holds position 0 and the race is running, with a lead over position 1
     * of at least (18 - lap) * 25. That is 200 on lap 10 and 25 on lap 17.
     */
    private boolean canSkip() {
        return playerPosition() == 0 && !this.raceOver
                && (18 - this.lap) * 25 <= this.distance[carAtPosition(0)] - this.distance[carAtPosition(1)];
    }

    public final void handleCommand(String cmd) {
        // This cast, like those in nextMenuState, holds only when this object is a GameScreen;
        // otherwise it throws ClassCastException.
        GameScreen gs = (GameScreen) this;
        if (cmd.equals("#1983")) {
            if (this.gameState == 9) {
                finishRace(0, 0, 0);
            }
        } else if (cmd.equals("#1989")) {
            if (this.gameState == 9) {
                this.raceTime = 359000;
                finishRace(0, 0, 0);
            }
        } else if (cmd.equals("#6736")) {
            this.targetLap = 17;
        } else if (cmd.equals("#8463")) {
            this.raceTime = 359000;
        } else if (cmd.equals("#2345")) {
            GameScreen.enabled = !GameScreen.enabled;
        } else if (cmd.equals("#9668")) {
            this.noCollisions = !this.noCollisions;
        } else if (cmd.equals("#8740")) {
            gs.levelValue = GameScreen.levelThresholds[0];
        } else if (cmd.equals("#8741")) {
            gs.levelValue = GameScreen.levelThresholds[1];
        } else if (cmd.equals("#8742")) {
            gs.levelValue = GameScreen.levelThresholds[2];
        } else if (cmd.equals("#8743")) {
            gs.levelValue = GameScreen.levelThresholds[3];
        } else if (cmd.equals("#8744")) {
            gs.levelValue = GameScreen.levelThresholds[4];
        } else if (cmd.equals("#8745")) {
            gs.levelValue = GameScreen.levelThresholds[5];
        } else if (cmd.equals("#8746")) {
            gs.levelValue = GameScreen.levelThresholds[6];
        } else if (cmd.equals("#8747")) {
            gs.levelValue = GameScreen.levelThresholds[7];
        } else if (cmd.equals("#8748")) {
            gs.levelValue = GameScreen.levelThresholds[8];
        } else if (cmd.equals("#8749")) {
            gs.levelValue = GameScreen.levelThresholds[9];
        } else if (cmd.equals("#8786")) {
            this.showFps = !this.showFps;
        } else if (cmd.equals("#3242")) {
            // Toggles between -1 and 0; any non-negative value becomes -1.
            this.speedLevel = this.speedLevel >= 0 ? -1 : 0;
        } else if (cmd.equals("#2667")) {
            // Cycles the commentary texts. commentId 229..238 maps to 0..9 and 216..219 to 10..13,
            // stepping through 0..13 and wrapping to 0. Indexes 10..13 reach the forced branches
            // of nextMenuState; lower ones show only when no forced condition holds.
            int currentIdx;
            if (this.gameState != 1) {
                currentIdx = this.commentId - 229;
                if (currentIdx < 0) {
                    currentIdx = (this.commentId - 216) + 10;
                }
            } else {
                // Status texts map from statusId - 220 and cycle through 0..8.
                currentIdx = this.statusId - 220;
            }
            if (this.gameState != 1) {
                if (currentIdx >= 8) {
                    if (currentIdx < 13) {
                        currentIdx++;
                    } else {
                        currentIdx = 0;
                    }
                } else {
                    currentIdx++;
                }
                this.commentId = nextMenuState(currentIdx);
            } else {
                if (currentIdx < 8) {
                    currentIdx++;
                } else {
                    currentIdx = 0;
                }
                this.statusId = selectStatusMessage(currentIdx);
            }
            this.messageShown = false;
        } else if (cmd.equals("#2666")) {
            this.debugOverlay = !this.debugOverlay;
        }
    }
    private boolean isFirstIdle() {
        // True past lap 0 while in position 0.
        return !isAtStart() && playerPosition() == 0;
    }

    private boolean isAtStart() {
        return this.lap == 0;
    }


    public final void resetSelection() {
        startAnimation(8, 0, -1);
        setAnimationSpeed(0, 1);
    }

    public final void refreshView() {
        openMenu(this.currentMenu);
    }

    public final void resetCursor() {
        trySelect(-1);
        setFocus(-1);
    }

    protected final void releaseAssets() {
        freeResources();
        this.iconSet = null;
        this.background = null;
        this.garageMenu = null;
    }

    protected final void setMaxItems(int bytes) {
        this.selectedIndex = bytes;
    }

    /**
     * With no iconSet, returns the font line height. Otherwise returns the largest element 3 among
     * the rectangles of frames 0, 1 and 2 for the current variant.
     */
    public final int measureHeight() {
        if (this.iconSet == null) {
            return this.baseFont.lineHeight();
        }
        AssetLoader imageSet = this.iconSet;
        return Math.max(Math.max(imageSet.getFrameRect(0, this.spriteVariant)[3], imageSet.getFrameRect(1, this.spriteVariant)[3]),
                imageSet.getFrameRect(2, this.spriteVariant)[3]);
    }

    /**
     * States 6 and 1 return early; only 5 resumes the game.
     */
    public final void onSelectDone() {
        int previousState = peekState();
        if (previousState == 6 || previousState == 1) {
            return;
        }
        if (previousState == 5) {
            resumeGame();
        }
    }

    public final boolean hasFlag(int i) {
        return trySelect(i);
    }

    protected final int measureText(AssetLoader font) {
        return font.textWidth(this.bannerText);
    }

    protected final int drawText(Graphics g, AssetLoader font, char[][] lines, int x, int y, int w, int lineGap, int align, boolean wrap, boolean clip) {
        return drawLines(g, font, lines, x, y, w, lineGap, align, true, false, 0, false);
    }

    private int drawText(Graphics g, AssetLoader font, char[][] lines, int x, int y, int w, int lineGap, int align, boolean wrap, boolean clip, int pageIndex) {
        return drawLines(g, font, lines, x, y, w, 0, align, true, false, -1, false);
    }

    /**
     * Wraps to 90% of the screen width: a screenWidth of 240 gives 216.
     */
    public final char[][] wrapText(char[] s, char[][] oldLines, AssetLoader font) {
        int w = (this.screenWidth / 10);
        return BaseCanvas.wrapLines(font, s, this.screenWidth - w, null);
    }

    protected final void setBuyUrl(char[] text) {
        this.buyUrl = text;
    }

    /**
     * Neither argument may be null; a's chars come first.
     */
    protected final char[] concatChars(char[] a, char[] b) {
        char[] result = new char[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public final void clearSponsors() {
        this.activeMenu = null;
    }

    public final void initSlots() {
        this.fieldPositions = new int[10];
    }

    /**
     * Constructors chain down to the four-argument one, which runs first. Then speedLevel becomes
     * -1, then boundsCache is set, and the state stack comes last. Only this constructor allocates
     * menuCursors, which every stack method needs.
     */
    public MenuScreen() {
        this(false);

        this.menuCursors = new int[10];
        this.idleCounter = 0;
        this.delayCounter = 0;
    }

    public MenuScreen(boolean b) {
        this(false, false);
        // Holds each of 0..9 exactly once.
        this.boundsCache = new int[]{4, 7, 2, 8, 1, 0, 6, 5, 9, 3};
    }

    public MenuScreen(boolean b, boolean c) {
        this(false, false, false);
        this.speedLevel = -1;
    }

    public MenuScreen(boolean b, boolean c, boolean d) {
        this(false, false, false, false);
    }
}
