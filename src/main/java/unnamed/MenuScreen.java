package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Menu screen that drains a queue of load commands a few at a time on each tick, then advances a
 * state machine for intro, transitions, menus and fades. Commands must be enqueued before the tick
 * that is meant to run them.
 */
public final class MenuScreen extends BaseCanvas2 implements Runnable, PlayerListener {
    private int[] boundsCache;
    private static int pendingCode = -1;
    protected int speedLevel;
    protected boolean initialized;
    protected boolean dirty;
    protected boolean altScrollInitialized;
    private int cursor;
    private int scrollOffset;
    private int gridZ;
    private short[] columnWidths;
    private boolean[] columnUsed;
    private short[] columnOffsets;
    private boolean[] columnVisible;
    private int menuPhase;
    private int[] fieldPositions;
    private AssetLoader titleFont;
    private AssetLoader bodyFont;
    private AssetLoader listMenu;
    private Image introImage;
    private char[] hintText;
    private char[] confirmLabel;
    private char[] softKeyLeft;
    private char[] backLabel;
    private char[] downKeyLabel;
    private char[] creditsText;
    private char[] hintText2;
    private char[] altLabel;
    private char[] bannerText;
    private char[] bottomMarker;
    private char[] buyUrl;
    private long previousTimeMillis;
    private long endTime;
    private int elapsedTime;
    private int delayCounter;
    private int contentHeight;
    private int bottomY;
    // ring buffer of pending load commands
    private int[] commandQueue;
    private int queueHead;
    private int queueSize;
    private int queueTotal;
    private int baseY;
    private AssetLoader activeMenu;
    private int[] menuCursors;
    private int idleCounter;
    private AssetLoader baseFont;
    private AssetLoader mainMenu;
    private AssetLoader altFont;
    private AssetLoader previousMenu;
    private AssetLoader smallFont;
    public int elapsedTicks;
    AssetLoader iconSet;
    AssetLoader garageMenu;
    Image backgroundImage;
    int selectedIndex;
    boolean flagToggled;
    int selectedIndex2;
    int animPhase;
    char[][] lineBuffer;

    protected final char[] getTitleText() {
        return confirmLabel;
    }

    protected final char[] getHintText() {
        return hintText2;
    }

    protected final AssetLoader getCurrentMenu() {
        return altFont;
    }

    protected final AssetLoader getPreviousMenu() {
        return previousMenu;
    }

    protected final AssetLoader getHelpMenu() {
        return bodyFont;
    }

    protected final AssetLoader getOptionsMenu() {
        return smallFont;
    }

    protected final AssetLoader getMainMenu() {
        return mainMenu;
    }

    protected final char[] getLabelChars() {
        return hintText;
    }

    /**
     * Appends a load command id to the ring buffer. The buffer is dropped when it empties and
     * recreated here on the next call.
     */
    public final void enqueue(int cmd) {
        // An empty queue always starts from a fresh 10-slot array with head and total reset, so no
        // earlier array contents are kept.
        if (queueSize == 0) {
            commandQueue = new int[10];
            queueHead = 0;
            queueTotal = 0;
        }
        int len = commandQueue.length;
        if (queueSize == len) {
            // grow the ring buffer, unwrapping it so the head starts at index 0
            int tail = len - queueHead;
            int[] newCmdQueue = new int[len + 10];
            System.arraycopy(commandQueue, queueHead, newCmdQueue, 0, tail);
            // The length must be updated before the modulo below. Example: with length 10, head 7
            // and a full queue, slots 7..9 move to 0..2 and slots 0..6 move to 3..9. The new
            // length is 20 and the next command lands at index 10.
            len += 10;
            System.arraycopy(commandQueue, 0, newCmdQueue, tail, queueHead);
            commandQueue = newCmdQueue;
            queueHead = 0;
        }
        // The slot after the last queued command wraps around to the array length.
        int i = (queueHead + queueSize) % len;
        commandQueue[i] = cmd;
        queueSize++;
        // Counts commands enqueued since the queue was last found empty. It is reset here on a
        // fresh array or by a tick that finds nothing queued.
        queueTotal++;
    }

    /**
     * Runs queued commands within a time budget, then advances the screen state. The ms timestamps
     * shift each call, so previousTimeMillis always holds the prior call's time.
     */
    public final void tick(int frame) {
        int delta = tickDelta();
        elapsedTicks += delta;
        previousTimeMillis = endTime;
        endTime = System.currentTimeMillis();
        // Any Throwable ends the tick silently. The head only advances after the switch, so a
        // command that throws stays at the head and runs again on the next tick.
        try {
            if (queueSize > 0) {
                long startTime = System.currentTimeMillis();
                // run queued commands for at most 100 ms per tick
                do {
                    int cmd = commandQueue[queueHead];
                    switch (cmd) {
                        case 0:
                            {
                                BaseCanvas.clearDefaultParts();
                                boolean inRace;
                                // States 7 and 8 count as in-race for the default part bits.
                                // Command 4 uses the same test.
                                if (getState() != 8 && getState() != 7) {
                                    inRace = false;
                                } else {
                                    inRace = true;
                                }
                                BaseCanvas.setDefaultPartBits(0, inRace);
                                break;
                            }
                        case 1:
                            {
                                super.appStarted = true;
                                ((MIDlet) AppMidlet.midlet).getAppProperty("UNITYDEMOMODE");
                                // 16.16 fixed-point square roots of 0..256
                                AssetLoader.sqrtTable = new long[]{0L, 65536L, 92682L, 113512L, 131072L, 146543L, 160530L, 173392L,
                                        185364L, 196608L, 207243L, 217358L, 227023L, 236293L, 245213L, 253820L, 262144L,
                                        270212L, 278046L, 285665L, 293086L, 300324L, 307391L, 314300L, 321060L, 327680L,
                                        334169L, 340535L, 346784L, 352922L, 358955L, 364889L, 370728L, 376476L, 382137L,
                                        387716L, 393216L, 398640L, 403991L, 409272L, 414486L, 419635L, 424722L, 429748L,
                                        434717L, 439629L, 444487L, 449292L, 454047L, 458752L, 463410L, 468021L, 472587L,
                                        477109L, 481589L, 486028L, 490427L, 494786L, 499107L, 503392L, 507640L, 511853L,
                                        516031L, 520176L, 524288L, 528368L, 532417L, 536435L, 540424L, 544383L, 548314L,
                                        552216L, 556091L, 559940L, 563762L, 567558L, 571330L, 575076L, 578798L, 582497L,
                                        586172L, 589824L, 593454L, 597061L, 600647L, 604212L, 607756L, 611279L, 614782L,
                                        618265L, 621729L, 625174L, 628599L, 632006L, 635395L, 638766L, 642119L, 645455L,
                                        648773L, 652075L, 655360L, 658629L, 661881L, 665118L, 668339L, 671544L, 674734L,
                                        677910L, 681070L, 684216L, 687347L, 690465L, 693568L, 696657L, 699733L, 702795L,
                                        705844L, 708880L, 711903L, 714913L, 717911L, 720896L, 723869L, 726829L, 729778L,
                                        732715L, 735640L, 738553L, 741455L, 744346L, 747225L, 750094L, 752951L, 755798L,
                                        758634L, 761460L, 764275L, 767079L, 769874L, 772658L, 775432L, 778197L, 780952L,
                                        783697L, 786432L, 789158L, 791875L, 794582L, 797280L, 799969L, 802649L, 805320L,
                                        807982L, 810636L, 813280L, 815917L, 818544L, 821164L, 823775L, 826378L, 828972L,
                                        831559L, 834137L, 836708L, 839270L, 841825L, 844372L, 846912L, 849444L, 851968L,
                                        854485L, 856994L, 859497L, 861991L, 864479L, 866960L, 869433L, 871900L, 874359L,
                                        876812L, 879258L, 881697L, 884129L, 886555L, 888974L, 891386L, 893792L, 896191L,
                                        898584L, 900971L, 903351L, 905726L, 908093L, 910455L, 912811L, 915160L, 917504L,
                                        919842L, 922173L, 924499L, 926819L, 929133L, 931442L, 933744L, 936041L, 938333L,
                                        940619L, 942899L, 945174L, 947443L, 949707L, 951965L, 954219L, 956466L, 958709L,
                                        960946L, 963179L, 965406L, 967627L, 969844L, 972056L, 974263L, 976464L, 978661L,
                                        980853L, 983040L, 985222L, 987399L, 989572L, 991740L, 993903L, 996061L, 998215L,
                                        1000364L, 1002508L, 1004648L, 1006783L, 1008914L, 1011040L, 1013162L, 1015279L,
                                        1017392L, 1019501L, 1021605L, 1023705L, 1025801L, 1027892L, 1029979L, 1032062L,
                                        1034141L, 1036215L, 1038286L, 1040352L, 1042414L, 1044472L, 1046526L, 1048576L};
                                long seed = System.currentTimeMillis();
                                if (AssetLoader.random == null) {
                                    // Created with a fixed seed only so the object exists, and
                                    // reseeded from the clock right after. Every start therefore
                                    // gets a different sequence.
                                    AssetLoader.random = new Random(0L);
                                }
                                AssetLoader.random.setSeed(seed);
                                initialize();
                                buyUrl = new char[0];
                                setOption(17, false);
                                registerCode("#1983");
                                registerCode("#8463");
                                registerCode("#1989");
                                registerCode("#6736");
                                registerCode("#2345");
                                registerCode("#8740");
                                registerCode("#8741");
                                registerCode("#8742");
                                registerCode("#8743");
                                registerCode("#8744");
                                registerCode("#8745");
                                registerCode("#8746");
                                registerCode("#8747");
                                registerCode("#8748");
                                registerCode("#8749");
                                registerCode("#9668");
                                registerCode("#8786");
                                registerCode("#3242");
                                registerCode("#2667");
                                registerCode("#2666");
                                AssetLoader.activeIndex = -1;
                                setupScreen();
                                layoutMode = 8;
                                // Ids 72 and 41 are the same ids that command 37 registers fonts
                                // for. altFont, bodyFont, titleFont, previousMenu and listMenu all
                                // refer to this one smallFont instance, so the getters above
                                // return the same loader.
                                smallFont = new AssetLoader(72, false);
                                baseFont = smallFont;
                                mainMenu = new AssetLoader(41, false);
                                altFont = baseFont;
                                bodyFont = baseFont;
                                titleFont = bodyFont;
                                previousMenu = baseFont;
                                listMenu = altFont;
                                // Line height is the font height plus 10 pixels of spacing.
                                // Example: a 14-pixel font gives 24.
                                super.lineHeight = previousMenu.getHeight() + 10;
                                initGame();
                                break;
                            }
                        case 2:
                            backgroundImage = AssetLoader.loadImage("/splash.png");
                            break;
                        case 4:
                            {
                                boolean inRace;
                                if (getState() != 8 && getState() != 7) {
                                    inRace = false;
                                } else {
                                    inRace = true;
                                }
                                BaseCanvas.setDefaultPartBits(1, inRace);
                                // In a race, cache slot 2 is released before the transient caches
                                // are cleared and the menu images loaded.
                                if (inRace && AssetLoader.isCached(2)) {
                                    AssetLoader.cache[2] = null;
                                }
                                AssetLoader.clearTransientCaches();
                                loadMenu("/menuparts.png,/motogplogo.png,/menuicons.png");
                                // The rider and garage pairs are loaded only once. Repeating
                                // command 4 reuses them.
                                if (super.levelNamePair == null) {
                                    super.levelNamePair = AssetLoader.loadPair("/ridersmenu.uspac",
                                            "/ridersmenuflags.png,/fontrider.png,/riders.png,/logos.png");
                                }
                                if (garageMenu == null) {
                                    garageMenu = AssetLoader.loadPair("/garage.uspac", "/garage.png");
                                }
                                break;
                            }
                        case 3:
                            {
                                // Rebuilds all audio tables on every run of command 3. There is
                                // one player slot whose track id starts at -1, and six track slots
                                // of type 1.
                                tutorialQueue = new Player[1];
                                trackIds = new int[1];
                                trackDataByIndex = new byte[6][];
                                trackMimeByIndex = new String[6];
                                int pad = 0;
                                while (pad < 1) {
                                    pad++;
                                    trackIds[0] = -1;
                                }
                                trackTypeByIndex = new int[6];
                                for (int i = 0; i < 6; i++) {
                                    trackTypeByIndex[i] = 1;
                                }
                                trackLoaded = new int[tutorialQueue.length];
                                trackPreloading = new boolean[tutorialQueue.length];
                                for (int i = 0; i < tutorialQueue.length; i++) {
                                    trackPreloading[i] = false;
                                }
                                lock = new Object();
                                // pairs of resource name and MIME type
                                String[] tracks = new String[14];
                                tracks[0] = "?90?";
                                tracks[1] = "audio/midi";
                                tracks[2] = "";
                                tracks[3] = "";
                                tracks[4] = "";
                                tracks[5] = "";
                                tracks[6] = "";
                                tracks[7] = "";
                                tracks[8] = "";
                                tracks[9] = "";
                                tracks[10] = "?91?";
                                tracks[11] = "audio/midi";
                                tracks[12] = "";
                                int i = 0;
                                tracks[13] = "";
                                // Only the first six name/MIME pairs are read, matching the
                                // six-slot track tables. The slot is i / 2, so the pair at 10 and
                                // 11 loads into slot 5. Empty names and slots that isTrackLoaded
                                // reports as loaded are skipped.
                                for (; i < 12; i += 2) {
                                    if (tracks[i] != "" && !isTrackLoaded(i / 2)) {
                                        byte[] data = AssetLoader.readBytes(tracks[i]);
                                        String mime = tracks[i + 1];
                                        loadTrack(new ByteArrayInputStream(data), mime, i / 2);
                                    }
                                }
                                break;
                            }
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 38:
                            {
                                handleLoadCommand(cmd);
                                break;
                            }
                        case 34:
                            {
                                // Loads records, then fills every zero base rating for the 18
                                // riders with 10 times stat 2. baseRatings must hold at least 18
                                // entries.
                                int rider = 0;
                                loadRecords();
                                for (; rider < 18; rider++) {
                                    if (super.baseRatings[rider] == 0) {
                                        super.baseRatings[rider] = 10 * GameScreen.getStat(GameScreen.encodedTitles[rider], 2);
                                    }
                                }
                                // Built only when absent. Per rider, level 0 is 10 times stat 2,
                                // and levels 1..3 are 10 times getStatLevel for that level.
                                // Example: a level stat of 7 gives 70.
                                if (super.ratingLevels == null) {
                                    super.ratingLevels = new int[18][];
                                    for (int r = 0; r < 18; r++) {
                                        int level = 1;
                                        super.ratingLevels[r] = new int[4];
                                        super.ratingLevels[r][0] = 10 * GameScreen.getStat(GameScreen.encodedTitles[r], 2);
                                        for (; level < 4; level++) {
                                            super.ratingLevels[r][level] = 10 * GameScreen.getStatLevel(GameScreen.encodedTitles[r], level) * 100 / 100;
                                        }
                                    }
                                }
                                break;
                            }
                        case 35:
                            loadOptions();
                            break;
                        case 36:
                            // Several labels load the same string id: 47 for three fields and 48
                            // for two. Each field still gets its own load call.
                            hintText = BaseCanvas.loadString(47);
                            confirmLabel = BaseCanvas.loadString(51);
                            softKeyLeft = BaseCanvas.loadString(47);
                            backLabel = BaseCanvas.loadString(47);
                            downKeyLabel = BaseCanvas.loadString(48);
                            creditsText = BaseCanvas.loadString(48);
                            hintText2 = BaseCanvas.loadString(52);
                            altLabel = BaseCanvas.loadString(49);
                            bannerText = BaseCanvas.loadString(54);
                            bottomMarker = BaseCanvas.loadString(55);
                            break;
                        case 37:
                            AssetLoader.registerFonts(new int[]{72}, "?02?", "?03?");
                            AssetLoader.registerFonts(new int[]{41}, "?00?", "?01?");
                            smallTitleFont = new AssetLoader(72, false);
                            break;
                        case 40:
                            super.standingsMenu = AssetLoader.loadPair("/standings.uspac", "/standings.png");
                            break;
                        // Ids with no case, such as 33 and 39, do nothing but are still dequeued
                        // below.
                        default:
                            break;
                    }
                    // The head wraps around the current array length. The array may have grown
                    // since the command was enqueued.
                    queueHead = (queueHead + 1) % commandQueue.length;
                    if (--queueSize <= 0) {
                        queueSize = 0;
                        // Emptying drops the array, and the next enqueue allocates a new one. The
                        // loop check runs only after a command completes, so a tick always runs at
                        // least one command even if that command alone exceeds 100 ms.
                        commandQueue = null;
                        break;
                    }
                } while (System.currentTimeMillis() - startTime < 100);
            } else {
                // An idle tick clears the running total of enqueued commands.
                queueTotal = 0;
            }
            switch (getState()) {
                case 0:
                    // Loads the intro image and moves to state 1 in a single tick.
                    introImage = AssetLoader.loadImage("?04?");
                    replaceState(1);
                    return;
                case 1:
                case 2:
                case 7:
                    // The transition states move on only when transitionStep returns -4096. The
                    // intro image is then released.
                    if (transitionStep() == -4096) {
                        introImage = null;
                        replaceState(3);
                        // With fontType 2 the flow goes straight to screen 22 after entering state
                        // 3.
                        if (super.fontType == 2) {
                            openScreen(22);
                            return;
                        }
                    }
                    break;
                case 3:
                case 9:
                    {
                        // nextState fires when the counter reaches 1, not 0. A counter set to 3
                        // fires on the second tick. A counter set to 1 drops to 0 without ever
                        // firing.
                        if (delayCounter > 0) {
                            delayCounter--;
                            if (delayCounter == 1) {
                                nextState();
                            }
                        }
                        tickMenu(delta);
                        int menuId = openMenuId;
                        AssetLoader menu = openMenu;
                        switch (menuId) {
                            case 4:
                                handleMenu(menu, menuId);
                                return;
                            case 18:
                            case 19:
                            case 21:
                            case 24:
                            case 25:
                            case 26:
                                handleMenu(menu, menuId);
                                return;
                            case 22:
                                // Adds 142 per tick and wraps at 600. Four steps reach 568, the
                                // fifth reaches 710, so fadeToRed flips every fifth tick.
                                if (fadingOut) {
                                    super.fadeToBlackLevel += 142;
                                    if (super.fadeToBlackLevel >= 600) {
                                        super.fadeToBlackLevel = 0;
                                        super.fadeToRed = !super.fadeToRed;
                                        return;
                                    }
                                }
                                return;
                            default:
                                handleMenu(menu, menuId);
                                return;
                        }
                    }
                case 4:
                    tickMenu(delta);
                    return;
                case 5:
                    updateGame(delta);
                    return;
                case 6:
                    // The same fade cycle runs here, but only once transitionStep returns -4096.
                    // It also sets fadeOutText on each wrap. A press matching 16416 resets the
                    // fade and goes to state 5.
                    if (transitionStep() == -4096) {
                        super.fadeToBlackLevel += 142;
                        if (super.fadeToBlackLevel >= 600) {
                            super.fadeToBlackLevel = 0;
                            super.fadeToRed = !super.fadeToRed;
                            super.fadeOutText = true;
                        }
                        if (isKeyPressed(16416)) {
                            super.fadeToBlackLevel = 0;
                            replaceState(5);
                            return;
                        }
                    }
                    break;
                case 8:
                    if (transitionStep() == -4096) {
                        replaceState(3);
                        return;
                    }
                    break;
                case 10:
                    tickMenu(delta);
                    break;
                case 11:
                    if (transitionStep() == -4096) {
                        replaceState(10);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    protected final AssetLoader getBaseFont() {
        return baseFont;
    }

    protected final AssetLoader getListMenu() {
        return listMenu;
    }

    public MenuScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {}

    /**
     * Returns the message id 220 plus the chosen entry and fills lineBuffer with that message's
     * arguments. Passing -1 picks a weighted random entry from those that currently apply. Any
     * other selector is used as given.
     */
    protected final int selectStatusMessage(int selector) {
        pick: {
            if (selector == -1) {
                // weights of the status messages; a random one among the applicable ones is picked
                columnWidths = new short[]{25, 5, 5, 10, 4, 3, 3, 10, 25};
                columnUsed = new boolean[columnWidths.length];
                for (int i = 0; i < columnUsed.length; i++) {
                    columnUsed[i] = false;
                }
                int total = 0;
                // With raceMode 0, entry 8 is always a candidate.
                if (BaseCanvas2.raceMode == 0) {
                    columnUsed[8] = true;
                    total = 0 + columnWidths[8];
                }
                // At the start only entry 0 is added, on top of entry 8.
                if (!isAtStart()) {
                    int closeBehind;
                    // Entries 1 and 2 are added together when the player's position is not 0 and
                    // they trail the rider at position 0 by fewer than 25 points.
                    if (!isAtStart() && getPlayerPosition() != 0
                            && super.points[riderAtPosition(0)] - super.points[super.playerIndex] < 25) {
                        closeBehind = 1;
                    } else {
                        closeBehind = 0;
                    }
                    if (closeBehind != 0) {
                        columnUsed[1] = true;
                        int sum = total + columnWidths[1];
                        columnUsed[2] = true;
                        total = sum + columnWidths[2];
                    }
                    if (!isFirstIdle()) {
                        columnUsed[3] = true;
                        total += columnWidths[3];
                    }
                    // Exactly one of entries 3 or 4 applies. With entry 4 comes either 6, when
                    // canSkip, or 5.
                    if (isFirstIdle()) {
                        columnUsed[4] = true;
                        int sum = total + columnWidths[4];
                        if (canSkip()) {
                            columnUsed[6] = true;
                            total = sum + columnWidths[6];
                        } else {
                            columnUsed[5] = true;
                            total = sum + columnWidths[5];
                        }
                    }
                    int closeLead;
                    if (!isAtStart()) {
                        int position = getPlayerPosition();
                        // The gap between the riders at positions 0 and 1 is also kept in
                        // menuPhase. Entry 7 needs the player at position 0 or 1 and a gap of 1 to
                        // 14.
                        menuPhase = super.points[riderAtPosition(0)] - super.points[riderAtPosition(1)];
                        if ((position == 0 || position == 1) && menuPhase < 15 && menuPhase > 0) {
                            closeLead = 1;
                        } else {
                            closeLead = 0;
                        }
                    } else {
                        closeLead = 0;
                    }
                    if (closeLead != 0) {
                        columnUsed[7] = true;
                        total += columnWidths[7];
                    }
                } else {
                    columnUsed[0] = true;
                    total += columnWidths[0];
                }
                int start = 0;
                selector = 0;
                // Ranges are inclusive at both ends, so a roll on a boundary goes to the earlier
                // entry. Example: with entry 3 and entry 7 (weights 10 and 10, total 20), a roll
                // of 0..10 picks 3 and 11..20 picks 7.
                int roll = AssetLoader.randomInt(0, total);
                for (; selector < columnWidths.length; selector++) {
                    if (columnUsed[selector]) {
                        short weight = columnWidths[selector];
                        if (start <= roll && start + weight >= roll) {
                            break pick;
                        }
                        start += weight;
                    }
                }
                // A roll that matches no applicable entry falls back to entry 0.
                selector = 0;
            }
        }
        // The argument array is sized from the message's own argument count and shared through
        // lineBuffer.
        char[][] args = new char[BaseCanvas.getArgCount(220 + selector)][];
        lineBuffer = args;
        switch (selector) {
            case 0:
                args[0] = getNameChars(super.playerIndex);
                return 220;
            case 1:
                args[0] = getNameChars(super.playerIndex);
                return 221;
            case 2:
                args[0] = getNameChars(super.playerIndex);
                return 222;
            case 3:
                args[0] = BaseCanvas.loadString(67 + GameScreen.encodedTitles[super.selectedRider]);
                return 223;
            case 4:
                args[0] = getNameChars(super.playerIndex);
                // The second argument is the points of the rider at position 0, as text.
                lineBuffer[1] = new StringBuffer().append("").append(super.points[riderAtPosition(0)]).toString().toCharArray();
                lineBuffer[2] = getNameChars(riderAtPosition(1));
                lineBuffer[3] = getNameChars(riderAtPosition(2));
                return 224;
            case 5:
                args[0] = BaseCanvas.loadString(67 + GameScreen.encodedTitles[super.selectedRider]);
                lineBuffer[1] = getNameChars(super.playerIndex);
                return 225;
            case 6:
                args[0] = BaseCanvas.loadString(67 + GameScreen.encodedTitles[super.selectedRider]);
                return 226;
            case 7:
                {
                    // The gap is recomputed here because a caller passing a selector directly
                    // skips the menuPhase update.
                    int gap = super.points[riderAtPosition(0)] - super.points[riderAtPosition(1)];
                    lineBuffer[0] = new StringBuffer().append("").append(gap).toString().toCharArray();
                    lineBuffer[1] = getNameChars(riderAtPosition(1));
                    lineBuffer[2] = getNameChars(riderAtPosition(0));
                    return 227;
                }
            case 8:
                args[0] = getNameChars(super.playerIndex);
                lineBuffer[1] = BaseCanvas.loadString(67 + GameScreen.encodedTitles[super.selectedRider]);
                return 228;
            // A selector outside 0..8 falls back to message 220 with the player's name.
            default:
                lineBuffer = new char[BaseCanvas.getArgCount(220)][];
                lineBuffer[0] = getNameChars(super.playerIndex);
                return 220;
        }
    }
}
