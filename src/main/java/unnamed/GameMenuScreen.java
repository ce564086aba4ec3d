/*
 * Runs the game's menus and loading screens on top of TrackRenderer. Each tick first works off
 * queued load commands for up to 100 ms, then acts on the state at the top of a ten-entry state
 * stack: intro, loading, menus, pause, race or results. pushState, popState and replaceState all
 * report the old and new top to onStateChanged, which queues the load commands a state needs,
 * opens its first screen or hands race states to enterState; loading and screen changes therefore
 * follow from state changes. Pages are built with addItem and build in buildScreen and
 * prepareScreen, answered by handleInput, applyItem and dispatchCommand, and drawn by drawObject,
 * layoutPage and drawPageFrame, which take a null Graphics to measure only. writeSaveData and
 * readState share one untagged field order, and a single MMAPI player slot plays the music.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// Menu and loading screen: draws the soft keys, the menu background and the
// state-dependent screens.
/**
 * Menu screen that drains a queue of load commands a few at a time on each tick, then advances a
 * state machine for intro, transitions, menus and fades. Commands must be enqueued before the tick
 * that is meant to run them.
 *
 * Screen-state logic on top of TrackRenderer. States form a stack in stateStack, with stackTop
 * indexing the top entry. Every push, pop or replace reports the old and new top to
 * onStateChanged.
 *
 * Draws menu and item pages. The layout methods accept a null Graphics so that a page can be
 * measured before it is drawn.
 */
public final class GameMenuScreen extends TrackRenderer implements Runnable, PlayerListener {
    /**
     * Order in which pages 25 and 26 step through selectedValue with left and right: handleMenu
     * finds the current value in this array and moves to its neighbour, wrapping after ten
     * entries.
     */
    private int[] valueOrder;
    /**
     * Index of the loading tip shown in state 6. It is static, so every instance shares it; -1
     * makes the first advance land on tip 0, and writeSaveData stores it.
     */
    private static int currentTip = -1;
    /**
     * Set to -1 by the two-flag constructor; the "#3242" code toggles it between -1 and 0.
     */
    protected int speedLevel;
    protected boolean initialized;
    protected boolean dirty;
    /** Set once drawBlock has laid out its scroll window; cleared for new content (the season card). */
    protected boolean altScrollInitialized;
    private int cursor;
    private int scrollOffset;
    /**
     * Weights and eligibility flags of the nine status texts 220 to 228, rebuilt on every random
     * pick in selectStatusMessage.
     */
    private short[] statusWeights;
    private boolean[] statusApplies;
    private short[] commentWeights;
    private boolean[] commentApplies;
    /**
     * Points gap between the riders at positions 0 and 1, kept from the last random status pick.
     */
    private int leaderGap;
    /**
     * Allocated with ten zeros by initFieldPositions; drawPageIndicators reads entry 0 as the side
     * margin, so that call has to come first.
     */
    private int[] fieldPositions;
    /**
     * After command 1 these fonts, and the getters that return them, refer to one loaded font
     * instance; only mainFont is built separately.
     */
    private FixedMath titleFont;
    private FixedMath bodyFont;
    private FixedMath listFont;
    /**
     * Picture shown in state 1 while the start-up commands load; set to null once loadProgress
     * reports -4096.
     */
    private Image introImage;
    /**
     * Soft-key texts read by command 36. Every check elsewhere compares these arrays by identity
     * (==), so a label handed to the pages has to be the field's own array, not a copy with the
     * same text.
     */
    private char[] selectLabel;
    private char[] backLabel;
    private char[] softKeyLeft;
    private char[] yesLabel;
    private char[] noLabel;
    private char[] exitLabel;
    private char[] pauseLabel;
    private char[] deleteLabel;
    private char[] topMarker;
    private char[] bottomMarker;
    private char[] playerName;
    /**
     * Times of the two most recent ticks; elapsedTime returns their difference.
     */
    private long previousTimeMillis;
    private long lastTickMillis;
    /**
     * Countdown to the delayed start of the menu music in states 3 and 9; tick plays the music
     * when it reaches 1.
     */
    private int delayCounter;
    /**
     * Height of the scrolling area, set by prepareScreen for each page kind and by the award and
     * rank pages from their tallest text.
     */
    private int contentHeight;
    /**
     * Bottom edge against which drawItemDetails centres the text block under the rider picture.
     */
    private int bottomY;
    // ring buffer of pending load commands
    private int[] commandQueue;
    /**
     * Index of the oldest pending command in commandQueue.
     */
    private int queueHead;
    /**
     * Number of pending commands; when it falls to 0 the buffer is dropped.
     */
    private int queueSize;
    /**
     * Commands enqueued since the queue last started empty. loadProgress measures finished work
     * against it, and it returns to 0 one tick after the queue drains.
     */
    private int queueTotal;
    /**
     * Sponsor sprites loaded on entering state 6 and kept until clearSponsors; paintScreen draws
     * the circuit's frame from it on the level intro.
     */
    private FixedMath sponsorPack;
    /**
     * State ids, ten entries with the root at index 0; only the no-argument constructor allocates
     * this array, and every stack method needs it.
     */
    private int[] stateStack;
    private int stackTop;
    /**
     * Screen id to reopen when the resume prompt (state 9) returns to state 3.
     */
    private int savedReturnState;
    private FixedMath baseFont;
    private FixedMath mainFont;
    private FixedMath altFont;
    private FixedMath lineHeightFont;
    private FixedMath smallFont;
    /**
     * Milliseconds added up from each tick's delta.
     */
    public int gameTime;
    /**
     * Menu sprite pack (soft-key icons, arrows, markers, panel tiles), loaded by command 4.
     * Several layout methods use simpler sizes or draw text instead of icons while it is null.
     */
    FixedMath iconSet;
    FixedMath garageMenu;
    Image backgroundImage;
    /**
     * Row kept in the middle of kind 13 pages; it is 1-based, so prepareScreen subtracts one.
     */
    int selectedIndex;
    /**
     * Whether the title page shows its key prompt; the page's 600 ms timer flips it through
     * togglePrompt.
     */
    boolean promptVisible;
    /**
     * Award shown on page 24; handleMenu steps it over 0 to 17, skipping 2, 3 and 9.
     */
    int achievementIndex;
    int animPhase;
    /**
     * Arguments for the text id last returned by selectStatusMessage or pickCommentary, sized by
     * that text's placeholder count; the standings page and the menu background pass it with the
     * text.
     */
    char[][] messageArgs;
    private int pendingValue;
    /**
     * Ticks left of the pressed look of each paging arrow: handleMenu sets 3 on a press and counts
     * down every tick, and layoutPage draws the pressed frame while the value is above 0.
     */
    private int upArrowTimer;
    private int downArrowTimer;
    private int menuStateValue;
    private int[] valueTable;
    private int rightArrowTimer;
    // -21555 marks a screen without paging arrows
    int leftArrowTimer;
    protected int stateValue;
    private int cursorStart;
    private int cursorEnd;
    private int[] itemBounds;
    // state fields
    protected boolean tierFlag;
    private int stateCode;
    /**
     * Milliseconds since the current loading tip appeared; entering state 6 sets 15000 so the tip
     * changes on the first draw.
     */
    private int tipTimer;
    private int[] cachedBounds;
    /**
     * Background style for drawPageFrame; 4 gives a striped fill instead of the flat colours and
     * gradient.
     */
    private int displayMode;
	private int[] m_values;

    protected final char[] getBackLabel() {
        return backLabel;
    }

    protected final char[] getPauseLabel() {
        return pauseLabel;
    }

    /**
     * Returns altFont, which is the same instance as smallFont once command 1 has run.
     */
    protected final FixedMath getLabelFont() {
        return altFont;
    }

    protected final FixedMath getLineHeightFont() {
        return lineHeightFont;
    }

    protected final FixedMath getBodyFont() {
        return bodyFont;
    }

    protected final FixedMath getSmallFont() {
        return smallFont;
    }

    /**
     * Returns the font registered under id 41, the only font not shared with smallFont.
     */
    protected final FixedMath getMainFont() {
        return mainFont;
    }

    protected final char[] getSelectLabel() {
        return selectLabel;
    }

    /**
     * Adds cmd at the tail of the ring buffer; tick runs commands in the order they were enqueued,
     * several per tick.
     */
    public final void enqueue(int cmd) {
        // An empty queue starts over with a new 10-slot array, head 0 and queueTotal 0, so
        // progress counts only the current batch of commands.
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
            // Example: a full 10-slot buffer with head 4 copies slots 4 to 9 to 0 to 5 and slots 0
            // to 3 to 6 to 9, keeping the pending commands in order.
            System.arraycopy(commandQueue, queueHead, newCmdQueue, 0, tail);
            len += 10;
            System.arraycopy(commandQueue, 0, newCmdQueue, tail, queueHead);
            commandQueue = newCmdQueue;
            queueHead = 0;
        }
        // The tail slot is head plus size, wrapped by the array length; after a grow the head is
        // 0, so this is simply queueSize.
        int slot = (queueHead + queueSize) % len;
        commandQueue[slot] = cmd;
        queueSize++;
        queueTotal++;
    }

    /**
     * One frame of the screen: times the frame, runs queued commands, then acts on the top state.
     * Any Throwable on the way ends the tick without being reported, so a failing command or
     * screen still lets the next tick run.
     */
    public final void tick(int frame) {
        // elapsedTime reads the two timestamps before they are updated below, so delta is the gap
        // between the previous two ticks, or 142 until both have been stamped.
        int delta = elapsedTime();
        gameTime += delta;
        previousTimeMillis = lastTickMillis;
        lastTickMillis = System.currentTimeMillis();
        try {
            // The do-while runs at least one command per tick and stops after 100 ms or when the
            // queue empties, so long loads spread over several frames and the loading bar moves.
            if (queueSize > 0) {
                long startTime = System.currentTimeMillis();
                // run queued commands for at most 100 ms per tick
                do {
                    int cmd = commandQueue[queueHead];
                    switch (cmd) {
                        // Loads the language list and text bank 0; in states 7 and 8, which follow
                        // a language choice, loadTextResource is told the bank is being reloaded.
                        case 0:
                            {
                                loadLanguageTable();
                                boolean reloadingLanguage;
                                // States 7 and 8 follow a language choice: the bank loads again.
                                // Command 4 uses the same test.
                                if (peekState() != 8 && peekState() != 7) {
                                    reloadingLanguage = false;
                                } else {
                                    reloadingLanguage = true;
                                }
                                loadTextResource(0, reloadingLanguage);
                                break;
                            }
                        // One-time start-up: square-root table, random seed, codes, fonts and game
                        // tables. Command 37 has to run before this one, since the fonts built
                        // here look up the data registered there.
                        case 1:
                            {
                                super.appStarted = true;
                                ((MIDlet) GameMidlet.instance).getAppProperty("UNITYDEMOMODE");
                                // 16.16 fixed-point square roots of 0..256
                                FixedMath.sqrtTable = new long[]{0L, 65536L, 92682L, 113512L, 131072L, 146543L, 160530L, 173392L,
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
                                // Seeding from the clock makes the random picks differ from run to
                                // run.
                                long seed = System.currentTimeMillis();
                                if (FixedMath.random == null) {
                                    FixedMath.random = new Random(0L);
                                }
                                FixedMath.random.setSeed(seed);
                                initialize();
                                // An empty playerName means no career: the main menu hides its
                                // continue item and a quick race picks a random rider.
                                playerName = new char[0];
                                // Option 17 starts off; command 35, queued after this one, reads
                                // the saved settings back through loadState.
                                setOption(17, false);
                                // Each code registered here has its own branch in
                                // handleCommand(String).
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
                                // -1 means no language chosen: when state 1 moves to 3 with the
                                // language still -1, onStateChanged opens the language screen 0
                                // instead of screen 1.
                                FixedMath.language = -1;
                                initTextEntry();
                                layoutMode = 8;
                                // Ids 72 and 41 are the same ids that command 37 registers fonts
                                // for. altFont, bodyFont, titleFont, lineHeightFont and listFont all
                                // refer to this one smallFont instance, so the getters above
                                // return the same loader.
                                smallFont = new FixedMath(72, false);
                                baseFont = smallFont;
                                mainFont = new FixedMath(41, false);
                                altFont = baseFont;
                                bodyFont = baseFont;
                                titleFont = bodyFont;
                                lineHeightFont = baseFont;
                                listFont = altFont;
                                // Row height for the base class: the shared font's height plus 10
                                // pixels.
                                super.lineHeight = lineHeightFont.getHeight() + 10;
                                initGame();
                                break;
                            }
                        case 2:
                            // Splash picture shown behind the first screens; building the main
                            // menu sets it to null again.
                            backgroundImage = FixedMath.loadImage("/splash.png");
                            break;
                        // Loads text bank 1 and the menu sprite packs; queued at start-up, after
                        // every race and after a language change.
                        case 4:
                            {
                                boolean reloadingLanguage;
                                if (peekState() != 8 && peekState() != 7) {
                                    reloadingLanguage = false;
                                } else {
                                    reloadingLanguage = true;
                                }
                                loadTextResource(1, reloadingLanguage);
                                // After a language choice, cache slot 2 is released before the transient caches
                                // are cleared and the menu images loaded.
                                if (reloadingLanguage && FixedMath.isCached(2)) {
                                    FixedMath.cache[2] = null;
                                }
                                // Cache slot 0 is kept; slots 1 and 2 are released.
                                FixedMath.clearTransientCaches();
                                // The exact literal is passed, and loadIconSet compares it by
                                // reference, so the menu pack is reloaded every time this command
                                // runs.
                                loadIconSet("/menuparts.png,/motogplogo.png,/menuicons.png");
                                // The rider and garage packs are loaded only while null and are
                                // then kept across menu visits.
                                if (super.ridersPack == null) {
                                    super.ridersPack = FixedMath.load("/ridersmenu.uspac",
                                            "/ridersmenuflags.png,/fontrider.png,/riders.png,/logos.png");
                                }
                                if (garageMenu == null) {
                                    garageMenu = FixedMath.load("/garage.uspac", "/garage.png");
                                }
                                break;
                            }
                        // Sets up the audio tables: six track slots, but a single MMAPI player
                        // slot.
                        case 3:
                            {
                                players = new Player[1];
                                trackIds = new int[1];
                                trackDataByIndex = new byte[6][];
                                trackMimeByIndex = new String[6];
                                // Marks the one player slot as playing nothing.
                                int slot = 0;
                                while (slot < 1) {
                                    slot++;
                                    trackIds[0] = -1;
                                }
                                trackTypeByIndex = new int[6];
                                clips = new com.samsung.util.AudioClip[6];
                                clipVolumes = new int[6];
                                clipLoops = new int[6];
                                for (int i = 0; i < 6; i++) {
                                    trackTypeByIndex[i] = 1;
                                }
                                playerVolumes = new int[players.length];
                                playerPaused = new boolean[players.length];
                                for (int i = 0; i < players.length; i++) {
                                    playerPaused[i] = false;
                                }
                                // playTrack and stopTrack synchronize on this object.
                                audioLock = new Object();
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
                                // Only the first six pairs (i below 12) are scanned, with track
                                // index i / 2. Names are compared by reference with the empty
                                // literal, so only pairs 0 and 5 load: the tracks that
                                // playMenuMusic and onEnterScreen play.
                                for (; i < 12; i += 2) {
                                    if (tracks[i] != "" && !isTrackLoaded(i / 2)) {
                                        byte[] data = FixedMath.toBytes(tracks[i]);
                                        String mime = tracks[i + 1];
                                        // The whole resource is kept in memory so each playTrack
                                        // can build a fresh player from the bytes.
                                        loadTrack(new ByteArrayInputStream(data), mime, i / 2);
                                    }
                                }
                                break;
                            }
                        // Commands 5 to 32 and 38 go to handleLoadCommand; enterState queues 5 to
                        // 26 for a race, and start-up queues 38 and 32.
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
                                // Loads records, then fills every zero record time of the 18
                                // circuits with 10 times stat 2. trackRecords must hold at least 18
                                // entries.
                                int circuit = 0;
                                loadProgressRecord();
                                // the progress record holds pastRanks, the rank history, also before a first save
                                ensureHistory();
                                for (; circuit < 18; circuit++) {
                                    if (circuit >= trackData.length) break; // hidden table trackData
                                    if (super.trackRecords[circuit] == 0) {
                                        super.trackRecords[circuit] = 10 * unpack(trackData[circuit], 2);
                                    }
                                }
                                // Built only when absent. Per circuit, level 0 is 10 times stat 2,
                                // and levels 1..3 are 10 times interpolate for that level.
                                // Example: a level stat of 7 gives 70.
                                if (this.perLevelRates == null) {
                                    this.perLevelRates = new int[18][];
                                    for (int r = 0; r < 18; r++) {
                                        int level = 1;
                                        this.perLevelRates[r] = new int[4];
                                        if (r >= trackData.length) continue; // hidden table trackData
                                        this.perLevelRates[r][0] = 10 * unpack(trackData[r], 2);
                                        for (; level < 4; level++) {
                                            this.perLevelRates[r][level] = 10 * interpolate(trackData[r], level) * 100 / 100;
                                        }
                                    }
                                }
                                break;
                            }
                        // Reads the settings store; queued twice at start-up, before and after
                        // text bank 0 is loaded.
                        case 35:
                            loadSettingsRecord();
                            break;
                        // Soft-key and scroll-marker texts from text bank 0, which command 0 loads
                        // earlier in the queue; ids 47 and 48 each feed more than one field.
                        case 36:
                            selectLabel = getText(47);
                            backLabel = getText(51);
                            softKeyLeft = getText(47);
                            yesLabel = getText(47);
                            noLabel = getText(48);
                            exitLabel = getText(48);
                            pauseLabel = getText(52);
                            deleteLabel = getText(49);
                            topMarker = getText(54);
                            bottomMarker = getText(55);
                            break;
                        // Ties font ids 72 and 41 to their font data; it is queued first in state
                        // 1 so that command 1 can build the fonts.
                        case 37:
                            FixedMath.registerFonts(new int[]{72}, "?02?", "?03?");
                            FixedMath.registerFonts(new int[]{41}, "?00?", "?01?");
                            // Font for the race display, built from id 72 like smallFont.
                            readoutFont = new FixedMath(72, false);
                            break;
                        // Standings pack for the results screens, queued when state 11 is entered
                        // after a race.
                        case 40:
                            super.standingsPack = FixedMath.load("/standings.uspac", "/standings.png");
                            break;
                        // Ids with no case, such as 39 and 42 from onStateChanged, only take a
                        // queue slot; they still count in queueTotal and so move the loading bar.
                        default:
                            break;
                    }
                    // The head moves one slot; after the last command the buffer is dropped so the
                    // next enqueue starts a new batch.
                    queueHead = (queueHead + 1) % commandQueue.length;
                    if (--queueSize <= 0) {
                        queueSize = 0;
                        commandQueue = null;
                        break;
                    }
                } while (System.currentTimeMillis() - startTime < 100);
            } else {
                // One tick after the queue drains, queueTotal returns to 0. Until then
                // loadProgress reports 4096 (done), afterwards -4096, the value the waiting states
                // look for.
                queueTotal = 0;
            }
            // With the commands done for this tick, the top state decides what the frame does.
            switch (peekState()) {
                // State 0 loads the intro picture and moves to 1, whose entry queues the start-up
                // commands.
                case 0:
                    introImage = FixedMath.loadImage("?04?");
                    replaceState(1);
                    return;
                case 1:
                case 2:
                case 7:
                    // The transition states move on only when loadProgress returns -4096. The
                    // intro image is then released.
                    if (loadProgress() == -4096) {
                        introImage = null;
                        // Entering 3 from 1, 2 or 7 opens the matching first screen through
                        // onStateChanged.
                        replaceState(3);
                        // With raceMode 2 the flow goes straight to screen 22 after entering state
                        // 3.
                        if (super.raceMode == 2) {
                            showScreen(22);
                            return;
                        }
                    }
                    break;
                case 3:
                case 9:
                    {
                        // playMenuMusic runs when the counter reaches 1, not 0. A counter set to 3
                        // fires on the second tick. A counter set to 1 drops to 0 without ever
                        // firing.
                        if (delayCounter > 0) {
                            delayCounter--;
                            if (delayCounter == 1) {
                                playMenuMusic();
                            }
                        }
                        // tickMenu advances the active page; activeScreenId and activePage are
                        // read after it because it may have changed screens.
                        tickMenu(delta);
                        int menuId = activeScreenId;
                        FixedMath menu = activePage;
                        // Every menu page but 22 gets the per-tick key handling of handleMenu.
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
                                // fifth reaches 710, so blinkOn flips every fifth tick.
                                if (fadingOut) {
                                    super.blinkTimer += 142;
                                    if (super.blinkTimer >= 600) {
                                        super.blinkTimer = 0;
                                        super.blinkOn = !super.blinkOn;
                                        return;
                                    }
                                }
                                return;
                            default:
                                handleMenu(menu, menuId);
                                return;
                        }
                    }
                // The pause menu only ticks its page; the race stands still because updateGame is
                // not called.
                case 4:
                    tickMenu(delta);
                    return;
                // The race runs in state 5.
                case 5:
                    updateGame(delta);
                    return;
                case 6:
                    // The same fade cycle runs here, but only once loadProgress returns -4096.
                    // It also sets redraw on each wrap. A press matching 16416 resets the
                    // fade and goes to state 5.
                    if (loadProgress() == -4096) {
                        super.blinkTimer += 142;
                        if (super.blinkTimer >= 600) {
                            super.blinkTimer = 0;
                            super.blinkOn = !super.blinkOn;
                            super.redraw = true;
                        }
                        if (isKeyPressed(16416)) {
                            super.blinkTimer = 0;
                            replaceState(5);
                            return;
                        }
                    }
                    break;
                // After a language change the texts reload, then state 3 opens screen 1.
                case 8:
                    if (loadProgress() == -4096) {
                        replaceState(3);
                        return;
                    }
                    break;
                // The results menu only ticks its page.
                case 10:
                    tickMenu(delta);
                    break;
                // Loading after a race (state 11) ends in the results menu (state 10).
                case 11:
                    if (loadProgress() == -4096) {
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

    protected final FixedMath getBaseFont() {
        return baseFont;
    }

    protected final FixedMath getListFont() {
        return listFont;
    }

    /**
     * Innermost constructor of the chain; it sets nothing itself.
     */
    public GameMenuScreen(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {}

    /**
     * Returns the message id 220 plus the chosen entry and fills messageArgs with that message's
     * arguments. Passing -1 picks a weighted random entry from those that currently apply. Any
     * other selector is used as given.
     */
    protected final int selectStatusMessage(int selector) {
        pick: {
            if (selector == -1) {
                // weights of the status messages; a random one among the applicable ones is picked
                statusWeights = new short[]{25, 5, 5, 10, 4, 3, 3, 10, 25};
                statusApplies = new boolean[statusWeights.length];
                for (int i = 0; i < statusApplies.length; i++) {
                    statusApplies[i] = false;
                }
                // Sum of the weights of the entries marked as applying; the roll below is drawn
                // from 0 up to it.
                int total = 0;
                // Entry 8 applies only in raceMode 0.
                if (raceMode == 0) {
                    statusApplies[8] = true;
                    total = 0 + statusWeights[8];
                }
                if (!isAtStart()) {
                    int closeBehind;
                    // Entries 1 and 2 apply together when the player is not first but within 24
                    // points of the leader.
                    if (!isAtStart() && playerPosition() != 0
                            && super.points[riderAtPosition(0)] - super.points[this.playerCar] < 25) {
                        closeBehind = 1;
                    } else {
                        closeBehind = 0;
                    }
                    if (closeBehind != 0) {
                        statusApplies[1] = true;
                        int sum = total + statusWeights[1];
                        statusApplies[2] = true;
                        total = sum + statusWeights[2];
                    }
                    if (!isLeadingAfterStart()) {
                        statusApplies[3] = true;
                        total += statusWeights[3];
                    }
                    // Exactly one of entries 3 or 4 applies. With entry 4 comes either 6, when
                    // hasClinchedTitle, or 5.
                    if (isLeadingAfterStart()) {
                        statusApplies[4] = true;
                        int sum = total + statusWeights[4];
                        if (hasClinchedTitle()) {
                            statusApplies[6] = true;
                            total = sum + statusWeights[6];
                        } else {
                            statusApplies[5] = true;
                            total = sum + statusWeights[5];
                        }
                    }
                    int closeLead;
                    if (!isAtStart()) {
                        int position = playerPosition();
                        // The gap between the riders at positions 0 and 1 is also kept in
                        // leaderGap. Entry 7 needs the player at position 0 or 1 and a gap of 1 to
                        // 14.
                        leaderGap = super.points[riderAtPosition(0)] - super.points[riderAtPosition(1)];
                        if ((position == 0 || position == 1) && leaderGap < 15 && leaderGap > 0) {
                            closeLead = 1;
                        } else {
                            closeLead = 0;
                        }
                    } else {
                        closeLead = 0;
                    }
                    if (closeLead != 0) {
                        statusApplies[7] = true;
                        total += statusWeights[7];
                    }
                } else {
                    // In round 0 only entry 0 joins here, plus entry 8 in raceMode 0. total is
                    // never 0: entry 0 applies in round 0, and entry 3 or 4 applies after it.
                    statusApplies[0] = true;
                    total += statusWeights[0];
                }
                int start = 0;
                selector = 0;
                // Example: entries 1, 2 and 3 apply with weights 5, 5 and 10, total 20. Entry 1
                // covers 0 to 5, entry 2 covers 5 to 10 and entry 3 covers 10 to 20, so a roll of
                // 5 picks entry 1, since a shared bound goes to the earlier entry.
                int roll = FixedMath.random(0, total);
                for (; selector < statusWeights.length; selector++) {
                    if (statusApplies[selector]) {
                        short weight = statusWeights[selector];
                        if (start <= roll && start + weight >= roll) {
                            break pick;
                        }
                        start += weight;
                    }
                }
                selector = 0;
            }
        }
        // The argument array is sized from the message's own argument count and shared through
        // messageArgs.
        char[][] args = new char[countPlaceholders(220 + selector)][];
        messageArgs = args;
        // Each case fills the slots its text expects and returns 220 plus the case number;
        // riderAtPosition ranks riders by points.
        switch (selector) {
            case 0:
                args[0] = getNameChars(this.playerCar);
                return 220;
            case 1:
                args[0] = getNameChars(this.playerCar);
                return 221;
            case 2:
                args[0] = getNameChars(this.playerCar);
                return 222;
            case 3:
                // Text 67 plus the round's trackData entry (0 past the table), the same id rule
                // the circuit cards use; entries 3, 5, 6 and 8 show it.
                args[0] = getText(67 + (this.seasonRound < trackData.length ? trackData[this.seasonRound] : 0));
                return 223;
            case 4:
                args[0] = getNameChars(this.playerCar);
                // The leader's points as decimal text.
                messageArgs[1] = new StringBuffer().append("").append(super.points[riderAtPosition(0)]).toString().toCharArray();
                messageArgs[2] = getNameChars(riderAtPosition(1));
                messageArgs[3] = getNameChars(riderAtPosition(2));
                return 224;
            case 5:
                args[0] = getText(67 + (this.seasonRound < trackData.length ? trackData[this.seasonRound] : 0));
                messageArgs[1] = getNameChars(this.playerCar);
                return 225;
            case 6:
                args[0] = getText(67 + (this.seasonRound < trackData.length ? trackData[this.seasonRound] : 0));
                return 226;
            case 7:
                {
                    // The gap is recomputed here because a caller passing a selector directly
                    // skips the leaderGap update.
                    int gap = super.points[riderAtPosition(0)] - super.points[riderAtPosition(1)];
                    messageArgs[0] = new StringBuffer().append("").append(gap).toString().toCharArray();
                    messageArgs[1] = getNameChars(riderAtPosition(1));
                    messageArgs[2] = getNameChars(riderAtPosition(0));
                    return 227;
                }
            case 8:
                args[0] = getNameChars(this.playerCar);
                messageArgs[1] = getText(67 + (this.seasonRound < trackData.length ? trackData[this.seasonRound] : 0));
                return 228;
            default:
                // Any other selector is treated as entry 0.
                messageArgs = new char[countPlaceholders(220)][];
                messageArgs[0] = getNameChars(this.playerCar);
                return 220;
        }
    }

    /**
     * Writes the four settings in the order loadState reads them: option 17, the language,
     * hintsShown and flag 1. Returns true once all are written; a write error comes back as the
     * unchecked exception from rethrow.
     */
    public final boolean saveSettings(DataOutputStream out) {
        try {
            out.writeBoolean(isOptionSet(17));
            // -1 here means no language chosen, which sends the next start-up to the language
            // screen.
            out.writeInt(FixedMath.language);
            out.writeBoolean(this.hintsShown);
            out.writeBoolean(hasFlag(1));
            return true;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Reads the four values in saveSettings's order. A truncated stream throws through rethrow,
     * possibly after earlier fields are already applied.
     */
    public final void loadState(DataInputStream in) {
        try {
            setOption(17, in.readBoolean());
            FixedMath.language = in.readInt();
            this.hintsShown = in.readBoolean();
            // Flag 1 is written from hasFlag(1) and restored with setSoundOn(1, ...); playTrack
            // plays only while it is set.
            setSoundOn(1, in.readBoolean());
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Only the soft keys; the page itself is drawn by the other drawing methods.
     */
    private final void paintContent(Graphics g) {
        drawSoftKeys(g, this.leftSoftKeyLabel, this.rightSoftKeyLabel);
    }

    /**
     * Fixed-point ratio with 4096 as 1.0. Shift binds looser than minus, so this is ((queueTotal -
     * queueSize) << 12) / queueTotal. With queueTotal 200 and queueSize 50 that is 614400 / 200 = 3072,
     * i.e. 0.75.
     */
    private int loadProgress() {
        // queueTotal is 0 only when nothing has been queued since the last drain, so -4096 means
        // idle rather than a ratio.
        if (queueTotal != 0) {
            return (queueTotal - queueSize << 12) / queueTotal;
        }
        return -4096;
    }

    /**
     * Kinds 0, 1, 3, 4 and 12 have fixed rows; every other kind gets scroll rows from
     * prepareScreen, and drawObject draws only its visible window.
     */
    private static boolean isScrollingKind(int kind) {
        return !(kind == 0 || kind == 1 || kind == 12 || kind == 3 || kind == 4);
    }

    private int elapsedTime() {
        long elapsed = lastTickMillis - previousTimeMillis;
        // Until both ticks are stamped, a nominal 142 ms is used, the same step the blink timers
        // add.
        if (previousTimeMillis == 0 || lastTickMillis == 0) {
            elapsed = 142;
        }
        return (int) elapsed;
    }

    /**
     * Conditions are checked in priority order. 10 or hasClinchedTitle gives 216, 11 or raceOver gives 217,
     * 12 or newly taking position 0 gives 218, and 13 or newly leaving it gives 219. Only when
     * none applies does option pick among texts 229..238; -1 asks for a weighted random pick.
     */
    protected final int pickCommentary(int option) {
        // The forced cases are tested first, in order: the clinched title (or option 10), the end
        // of the race (11), taking the lead (12), losing it (13).
        if (!hasClinchedTitle() && option != 10) {
            if (!this.raceOver && option != 11) {
                // previousPosition is set from playerPosition at each lapFinished, so taking or
                // losing the lead is measured since the last lap.
                boolean tookLead = !isAtStart() && playerPosition() == 0 && this.previousPosition != 0;
                if (!tookLead && option != 12) {
                    boolean lostLead = !isAtStart() && playerPosition() != 0 && this.previousPosition == 0;
                    if (!lostLead && option != 13) {
                        pick: {
                            if (option == -1) {
                                // weighted random pick among the message groups that fit the current race
                                this.commentWeights = new short[]{9, 3, 3, 9, 3, 3, 18, 17, 18, 17};
                                // Each commentWeights entry is the weight of group i, which yields
                                // text 229 + i. commentApplies marks the groups eligible this time.
                                this.commentApplies = new boolean[this.commentWeights.length];
                                int i = 0;
                                while (i < this.commentApplies.length) {
                                    this.commentApplies[i] = false;
                                    i++;
                                }
                                // Rank of car 0, the car by whose rank moveSeasonOn counts wins
                                // and podiums; ranks are 0-based, so 2 is third place.
                                short carRank = racerRanks[0];
                                int totalWeight = 0;
                                // Groups 0 and 3 are eligible only in round 0. Ranks up to 2 use
                                // groups 0-2, higher ranks use 3-5, so at least two groups are
                                // always eligible.
                                if (carRank <= 2) {
                                    if (isAtStart()) {
                                        this.commentApplies[0] = true;
                                        totalWeight = 0 + this.commentWeights[0];
                                    }
                                    this.commentApplies[1] = true;
                                    totalWeight += this.commentWeights[1];
                                    this.commentApplies[2] = true;
                                    totalWeight += this.commentWeights[2];
                                }
                                if (carRank > 2) {
                                    if (isAtStart()) {
                                        this.commentApplies[3] = true;
                                        totalWeight += this.commentWeights[3];
                                    }
                                    this.commentApplies[4] = true;
                                    totalWeight += this.commentWeights[4];
                                    this.commentApplies[5] = true;
                                    totalWeight += this.commentWeights[5];
                                }
                                // Groups 6-9 need a round past 0 and a position change since
                                // previousPosition. The two pairs are never eligible together.
                                if (!isAtStart() && playerPosition() < this.previousPosition) {
                                    this.commentApplies[6] = true;
                                    totalWeight += this.commentWeights[6];
                                    this.commentApplies[7] = true;
                                    totalWeight += this.commentWeights[7];
                                }
                                if (!isAtStart() && playerPosition() > this.previousPosition) {
                                    this.commentApplies[8] = true;
                                    totalWeight += this.commentWeights[8];
                                    this.commentApplies[9] = true;
                                    totalWeight += this.commentWeights[9];
                                }
                                option = 0;
                                int start = 0;
                                // Example: rank 2 in round 0 makes groups 0, 1 and 2 eligible with
                                // weights 9, 3 and 3, total 15. Group 0 covers 0-9, group 1 covers
                                // 9-12 and group 2 covers 12-15, so a draw of 10 picks group 1. A
                                // shared bound goes to the earlier group.
                                int roll = FixedMath.random(0, totalWeight);
                                while (option < this.commentWeights.length) {
                                    if (this.commentApplies[option]) {
                                        short weight = this.commentWeights[option];
                                        if (start <= roll && start + weight >= roll) {
                                            break pick;
                                        }
                                        start += weight;
                                    }
                                    option++;
                                }
                                option = 0;
                            }
                        }
                        // The argument array is sized from the chosen text's placeholders and kept
                        // in messageArgs for whoever draws the text.
                        char[][] args = new char[countPlaceholders(229 + option)][];
                        this.messageArgs = args;
                        switch (option) {
                            case 0:
                                args[0] = getNameChars(this.playerCar);
                                return 229;
                            case 1: {
                                // Uses racerRanks[0] where the other cases use playerPosition().
                                short rank = racerRanks[0];
                                this.messageArgs[0] = getText(67 + trackData[this.seasonRound]);
                                this.messageArgs[1] = getNameChars(this.playerCar);
                                this.messageArgs[2] = positionText(rank);
                                return 230;
                            }
                            case 2:
                                args[0] = getNameChars(this.playerCar);
                                return 231;
                            case 3:
                                args[0] = getNameChars(this.playerCar);
                                return 232;
                            case 4:
                                args[0] = getNameChars(this.playerCar);
                                return 233;
                            case 5:
                                args[0] = getNameChars(this.playerCar);
                                return 234;
                            case 6: {
                                int position = playerPosition();
                                this.messageArgs[0] = getText(67 + trackData[this.seasonRound]);
                                this.messageArgs[1] = getNameChars(this.playerCar);
                                this.messageArgs[2] = positionText(position);
                                return 235;
                            }
                            case 7: {
                                int position = playerPosition();
                                this.messageArgs[0] = getNameChars(this.playerCar);
                                this.messageArgs[1] = positionText(position);
                                return 236;
                            }
                            case 8: {
                                int position = playerPosition();
                                this.messageArgs[0] = getNameChars(this.playerCar);
                                this.messageArgs[1] = positionText(position);
                                return 237;
                            }
                            case 9: {
                                int position = playerPosition();
                                this.messageArgs[0] = getNameChars(this.playerCar);
                                this.messageArgs[1] = positionText(position);
                                return 238;
                            }
                            default: {
                                int position = playerPosition();
                                this.messageArgs = new char[countPlaceholders(236)][];
                                this.messageArgs[0] = getNameChars(this.playerCar);
                                this.messageArgs[1] = positionText(position);
                                return 236;
                            }
                        }
                    }
                    // The forced branches also store their id in commentId; the weighted picks
                    // above leave that to the caller, as handleCommand does.
                    this.messageArgs = new char[countPlaceholders(219)][];
                    this.messageArgs[0] = getNameChars(riderAtPosition(0));
                    this.messageArgs[1] = getNameChars(this.playerCar);
                    this.commentId = 219;
                    return 219;
                }
                // Taking the lead: the player's name and the round's circuit text.
                this.messageArgs = new char[countPlaceholders(218)][];
                this.messageArgs[0] = getNameChars(this.playerCar);
                this.messageArgs[1] = getText(67 + trackData[this.seasonRound]);
                this.commentId = 218;
                return 218;
            }
            // Race over: the name of the rider leading on points.
            this.messageArgs = new char[countPlaceholders(217)][];
            this.messageArgs[0] = getNameChars(riderAtPosition(0));
            this.commentId = 217;
            return 217;
        }
        // Rounds left shown as text: in round 12 the third line reads "5".
        int roundsLeft = 17 - this.seasonRound;
        this.messageArgs = new char[countPlaceholders(216)][];
        // Title clinched: the round's circuit text, the leader's name and the rounds left, counted
        // for an 18-round season.
        this.messageArgs[0] = getText(67 + trackData[this.seasonRound]);
        this.messageArgs[1] = getNameChars(riderAtPosition(0));
        this.messageArgs[2] = ("" + roundsLeft).toCharArray();
        this.commentId = 216;
        return 216;
    }

    /**
     * Returns the text strictly between the first occurrence of open and the first of close; for
     * example ("a<b>x</b>", "<b>", "</b>") gives "x". When either is missing, or close comes
     * first, the whole string comes back.
     */
    private static String substringBetween(String str, String open, String close, boolean includeOpen) {
        int openAt = str.indexOf(open);
        if (openAt != -1) {
            int closeAt = str.indexOf(close);
            if (closeAt != -1 && closeAt > openAt) {
                return str.substring(openAt + open.length(), closeAt);
            }
        }
        return str;
    }
    /**
     * The current state; stackTop always indexes a filled entry.
     */
    public final int peekState() {
        return stateStack[stackTop];
    }

    public final void markStartTime() {
        previousTimeMillis = System.currentTimeMillis();
    }

    /**
     * Turns sound flag 5 on through setSoundOn.
     */
    public final void enableSound() {
        setSoundOn(5, true);
    }

    public final int popState() {
        // The soft keys follow the state being left: leaving the pause menu (4) or the race (5)
        // shows the hint and puts the pause label on the right key.
        this.leftSoftKeyLabel = null;
        if (peekState() == 5 || peekState() == 4) {
            this.hintVisible = true;
            this.rightSoftKeyLabel = this.pauseLabel;
        } else {
            this.rightSoftKeyLabel = null;
        }
        // Arguments evaluate left to right: the first is the state being left, the second the new
        // top after the decrement. Popping at stackTop 0 throws ArrayIndexOutOfBoundsException.
        onStateChanged(stateStack[stackTop], stateStack[--stackTop]);
        // Rebuilds the new top state's screen, except when that state is the race (5).
        refreshLayout();
        return stateStack[stackTop];
    }

    /**
     * The stack holds ten entries including the root. A push at stackTop 9 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void pushState(int state) {
        int previousState = stateStack[stackTop];
        // stackTop moves before the write, so the new state lands above the old one.
        this.stackTop = this.stackTop + 1;
        stateStack[this.stackTop] = state;
        onStateChanged(previousState, state);
    }

    /**
     * Swaps the top state in place; the depth stays the same, and onStateChanged still receives
     * the old top as previousState.
     */
    public final void replaceState(int state) {
        int previousState = stateStack[stackTop];
        stateStack[stackTop] = state;
        onStateChanged(previousState, state);
    }

    /**
     * Reacts to a new top state: queues the load commands it needs (1, 2, 7, 8, 11), opens its
     * first screen (3, 4, 9) or hands the race states to enterState (5, 6, 10).
     */
    private void onStateChanged(int previousState, int newState) {
        switch (newState) {
            // Start-up queue: font data (37) before the fonts are built (1), splash (2), sprite
            // table (38), settings (35), text bank 0 (0), settings again, records (34), labels
            // (36), audio (3), bank 1 and menu packs (4), then 39, 32 and four 42s. Its length is
            // what loadProgress measures the bar against.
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
                // Leaving the pause menu, the race or its intro tears the race down and clears the
                // page before the menus reload.
                if (previousState == 4 || previousState == 5 || previousState == 6) {
                    leaveRace();
                    clearPage();
                }
                this.leftSoftKeyLabel = null;
                this.rightSoftKeyLabel = null;
                // State 11, after a race, also queues the standings pack.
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
                // opens the screen saved when 9 was entered. Any other predecessor opens nothing.
                if (previousState != 2 && previousState != 10) {
                    if (previousState != 1) {
                        if (previousState != 7) {
                            if (previousState != 8) {
                                if (previousState != 9) {
                                    break;
                                } else {
                                    showScreen(this.savedReturnState);
                                    break;
                                }
                            } else {
                                showScreen(1);
                                break;
                            }
                        } else {
                            showScreen(5);
                            break;
                        }
                    } else if (FixedMath.language == -1) {
                        showScreen(0);
                        break;
                    } else {
                        showScreen(1);
                        break;
                    }
                } else {
                    showScreen(4);
                    playMenuMusic();
                    break;
                }
            // The pause page 30 opens when coming from the race or its intro; only from the race
            // is the layout refreshed first.
            case 4:
                if (previousState == 5 || previousState == 6) {
                    if (previousState == 5) {
                        refreshLayout();
                    }
                    showScreen(30);
                    break;
                }
                break;
            case 6:
                // State 6 loads sponsor assets once and keeps them until clearSponsors. It also
                // sets tipTimer to 15000 before sharing enterState with 5 and 10.
                if (this.sponsorPack == null) {
                    this.sponsorPack = FixedMath.load("/sponsors.uspac", "/sponsors.png");
                }
                this.backgroundImage = null;
                this.tipTimer = 15000;
                // falls through
            case 5:
            case 10:
                enterState(newState, previousState);
                break;
            // A language change reloads text bank 0, then bank 1 with the menu packs; tick waits
            // in state 7 or 8 until the queue drains.
            case 7:
            case 8:
                enqueue(0);
                enqueue(4);
                enqueue(42);
                break;
            // The resume prompt is screen 2.
            case 9:
                showScreen(2);
                break;
        }
    }

    /**
     * Race mode 9 starts track 5 at volume 100 on entering the screen.
     */
    public final void onEnterScreen() {
        if (this.raceMode == 9) {
            soundControl(8, 5, -1);
            playTrack(5, 100);
        }
    }

    /**
     * True while the player holds position 0 and the race is running, with a lead over position 1
     * of at least (18 - seasonRound) * 25. That is 200 in round 10 and 25 in round 17.
     */
    private boolean hasClinchedTitle() {
        return playerPosition() == 0 && !this.raceOver
                && (18 - this.seasonRound) * 25 <= this.points[riderAtPosition(0)] - this.points[riderAtPosition(1)];
    }

    public final void handleCommand(String cmd) {
        // limits is a hidden table: a rank code past its end changes nothing
        if (cmd.startsWith("#874") && cmd.charAt(4) - '0' >= limits.length) {
            return;
        }
        // The two finishing codes work only in raceMode 9; #1989 also sets the race time to 359000
        // ms first.
        if (cmd.equals("#1983")) {
            if (this.raceMode == 9) {
                finishRace(0, 0, 0);
            }
        } else if (cmd.equals("#1989")) {
            if (this.raceMode == 9) {
                this.raceTime = 359000;
                finishRace(0, 0, 0);
            }
        } else if (cmd.equals("#6736")) {
            this.targetLap = 17;
        } else if (cmd.equals("#8463")) {
            this.raceTime = 359000;
        } else if (cmd.equals("#2345")) {
            // The toggling codes flip their flag each time they are entered.
            autoAccelerate = !autoAccelerate;
        } else if (cmd.equals("#9668")) {
            this.noCollisions = !this.noCollisions;
        } else if (cmd.equals("#8740")) {
            // #8740 to #8749 set score to the threshold whose index is the code's last digit; the
            // length test above keeps that index inside limits.
            this.score = limits[0];
        } else if (cmd.equals("#8741")) {
            this.score = limits[1];
        } else if (cmd.equals("#8742")) {
            this.score = limits[2];
        } else if (cmd.equals("#8743")) {
            this.score = limits[3];
        } else if (cmd.equals("#8744")) {
            this.score = limits[4];
        } else if (cmd.equals("#8745")) {
            this.score = limits[5];
        } else if (cmd.equals("#8746")) {
            this.score = limits[6];
        } else if (cmd.equals("#8747")) {
            this.score = limits[7];
        } else if (cmd.equals("#8748")) {
            this.score = limits[8];
        } else if (cmd.equals("#8749")) {
            this.score = limits[9];
        } else if (cmd.equals("#8786")) {
            this.showFps = !this.showFps;
        } else if (cmd.equals("#3242")) {
            this.speedLevel = this.speedLevel >= 0 ? -1 : 0;
        } else if (cmd.equals("#2667")) {
            // Cycles the commentary texts. commentId 229..238 maps to 0..9 and 216..219 to 10..13,
            // stepping through 0..13 and wrapping to 0. Indexes 10..13 reach the forced branches
            // of pickCommentary; lower ones show only when no forced condition holds.
            int currentIdx;
            if (this.raceMode != 1) {
                currentIdx = this.commentId - 229;
                if (currentIdx < 0) {
                    currentIdx = (this.commentId - 216) + 10;
                }
            } else {
                currentIdx = this.statusId - 220;
            }
            // Example for commentary: commentId 236 gives index 7, which steps to 8; 219 gives 13,
            // which wraps to 0.
            if (this.raceMode != 1) {
                if (currentIdx >= 8) {
                    if (currentIdx < 13) {
                        currentIdx++;
                    } else {
                        currentIdx = 0;
                    }
                } else {
                    currentIdx++;
                }
                this.commentId = pickCommentary(currentIdx);
            } else {
                // Status texts cycle 0 to 8 through selectStatusMessage, wrapping after 8.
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
    private boolean isLeadingAfterStart() {
        // True past round 0 while in position 0.
        return !isAtStart() && playerPosition() == 0;
    }

    private boolean isAtStart() {
        return this.seasonRound == 0;
    }

    /**
     * Stops any track, then plays track 0 at volume 1; playTrack plays nothing while sound flag 1
     * is off.
     */
    public final void playMenuMusic() {
        soundControl(8, 0, -1);
        playTrack(0, 1);
    }

    public final void refreshLayout() {
        if (peekState() == 5) return; // the race has no page to rebuild
        showScreen(this.activeScreenId);
    }

    /**
     * Clears the selection and sets the scroll line to -1, which the page's refresh replaces with
     * the selected item's first line.
     */
    public final void resetCursor() {
        trySelect(-1);
        setFocus(-1);
    }

    /**
     * Drops the page and the menu images so they are loaded again when needed.
     */
    protected final void releaseAssets() {
        clearPage();
        this.iconSet = null;
        this.background = null;
        this.garageMenu = null;
    }

    protected final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * With no iconSet, returns the font line height. Otherwise returns the tallest of the soft key
     * icons, frames 0, 1 and 2, whose rectangles are read into softKeyRect.
     */
    public final int getSoftkeyBarHeight() {
        if (this.iconSet == null) {
            return this.baseFont.getHeight();
        }
        FixedMath imageSet = this.iconSet;
        return Math.max(Math.max(imageSet.getFrameRect(0, this.softKeyRect)[3], imageSet.getFrameRect(1, this.softKeyRect)[3]),
                imageSet.getFrameRect(2, this.softKeyRect)[3]);
    }

    /**
     * States 6 and 1 return early; 5 resumes the game, and 3 with pack 0 cached saves the screen and enters 9.
     */
    public final void onResume() {
        int previousState = peekState();
        if (previousState == 6 || previousState == 1) {
            return;
        }
        if (previousState == 5) {
            resumeGame();
        }
        // isCached(0) asks FixedMath whether text bank 0 is loaded; the screen id is kept so state
        // 3 can reopen it after the resume prompt.
        if (previousState == 3 && FixedMath.isCached(0)) {
            refreshLayout();
            this.savedReturnState = this.activeScreenId;
            pushState(9);
        }
    }

    /**
     * Selects the item on the active page and reports true every time.
     */
    public final boolean isUnlocked(int item) {
        return trySelect(item);
    }

    /**
     * Width of the top scroll marker, used to centre both markers.
     */
    protected final int measureMarker(FixedMath font) {
        return font.stringWidth(this.topMarker);
    }

    /**
     * Draws up to maxLines lines from startLine, each centred in width, with no extra spacing, and
     * returns the y below the last line; with a null g it only measures.
     */
    protected final int drawText(Graphics g, FixedMath font, char[][] lines, int x, int y, int width, int startLine, int maxLines, boolean centered, boolean highlight) {
        return drawLines(g, font, lines, x, y, width, startLine, maxLines, true, false, 0, false);
    }

    private int drawWrappedLines(Graphics g, FixedMath font, char[][] lines, int x, int y, int width, int startLine, int maxLines, boolean centered, boolean highlight, int margin) {
        return drawLines(g, font, lines, x, y, width, 0, maxLines, true, false, -1, false);
    }

    public final char[][] wrapText(char[] s, char[][] oldLines, FixedMath font) {
        // Wraps to the screen width less a tenth: 240 - 24 = 216 pixels on this class's fixed
        // 240-pixel width.
        int margin = (this.screenWidth / 10);
        return formatText(font, s, this.screenWidth - margin, null);
    }

    protected final void setPlayerName(char[] text) {
        this.playerName = text;
    }

    protected final char[] concatChars(char[] a, char[] b) {
        char[] result = new char[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    public final void clearSponsors() {
        this.sponsorPack = null;
    }

    public final void initFieldPositions() {
        this.fieldPositions = new int[10];
    }

    /**
     * Constructors chain down to the four-argument one, which runs first. Then speedLevel becomes
     * -1, then valueOrder is set, and the state stack comes last. Only this constructor allocates
     * stateStack, which every stack method needs.
     */
    public GameMenuScreen() {
        this(false);

        this.stateStack = new int[10];
        this.stackTop = 0;
        this.delayCounter = 0;
    }

    public GameMenuScreen(boolean b) {
        this(false, false);
        this.valueOrder = new int[]{4, 7, 2, 8, 1, 0, 6, 5, 9, 3};
    }

    public GameMenuScreen(boolean b, boolean c) {
        this(false, false, false);
        this.speedLevel = -1;
    }

    public GameMenuScreen(boolean b, boolean c, boolean d) {
        this(false, false, false, false);
    }

    /**
     * FIRE on a page: acts on the selected item's value by state and page id. The value comes from
     * getSelectedIndex, which returns the value given to the item when the page was built, not its
     * row.
     */
    public final void handleInput(FixedMath page, int pageId) {
        int state = peekState();
        if (state == 3) {
            int choice = page.getSelectedIndex();
            switch (pageId) {
                case 0: {
                    // Stores and saves the language; state 8 then reloads the texts before screen
                    // 1 opens.
                    FixedMath.language = choice;
                    saveSettingsRecord(-1);
                    replaceState(8);
                    break;
                }
                case 1: {
                    // Acts as pressing yes: the option is set, the settings saved, and screen 3 or
                    // 17 follows.
                    dispatchCommand(pageId, this.yesLabel);
                    break;
                }
                case 3: {
                    // The title page moves on to the main menu, except while screen 28 is active.
                    if (this.activeScreenId != 28) {
                        playMenuMusic();
                        showScreen(4);
                    }
                    break;
                }
                case 4: {
                    // Main menu values: 0 continue the season, 1 quick race, 2 new season, 8
                    // screen 19.
                    this.circuitSelection = 0;
                    switch (choice) {
                        case 0: {
                            this.seasonMode = true;
                            this.riderIndex = this.seasonRider;
                            this.circuitSelection = this.seasonCircuit;
                            // A season with rounds left goes through the results state (10) to the
                            // standings page 40; otherwise to the season card 20.
                            if (this.seasonInProgress) {
                                replaceState(10);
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
                        // A new season clears the points and the round, names the career "RIDER"
                        // and opens the rider choice.
                        case 2: {
                            resetSeason();
                            this.seasonMode = true;
                            // A non-empty playerName makes case 21 use seasonRider instead of a random
                            // rider.
                            this.playerName = "RIDER".toCharArray();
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
                    switch (choice) {
                        case 1: {
                            // Options value 1 flips soundDisabled; when sound comes back on, a
                            // volumeLevel above the peak becomes the new peak and sets the player
                            // volume.
                            this.soundDisabled = !this.soundDisabled;
                            if (!this.soundDisabled && volumeLevel > peakVolumeLevel) {
                                peakVolumeLevel = volumeLevel;
                                setVolume(volumeLevel * 100 - 71);
                            }
                            // The page is rebuilt to show the new value; the selected row is kept
                            // and restored so the cursor stays on the option.
                            int selId = this.activePage.getFlags()[2];
                            showScreen(5);
                            this.activePage.select(selId);
                            break;
                        }
                        case 2: {
                            // Option 17 is flipped and saved, and the menu music starts or stops
                            // with it.
                            boolean soundOn = !isOptionSet(17);
                            setOption(17, soundOn);
                            saveSettingsRecord(-1);
                            if (isOptionSet(17)) {
                                playMenuMusic();
                            } else {
                                stopTrack();
                            }
                            int selId = this.activePage.getFlags()[2];
                            showScreen(5);
                            this.activePage.select(selId);
                            break;
                        }
                        case 4: {
                            this.hintsShown = !this.hintsShown;
                            saveSettingsRecord(-1);
                            int selId = this.activePage.getFlags()[2];
                            showScreen(5);
                            this.activePage.select(selId);
                            break;
                        }
                    }
                    break;
                }
                case 9:
                case 10:
                case 11:
                case 12: {
                    // FIRE on a text page scrolls one page down; at the bottom the select key
                    // disappears.
                    if (!atScrollBottom()) {
                        scrollPageDown();
                        if (atScrollBottom()) {
                            this.leftSoftKeyLabel = null;
                        }
                    }
                    break;
                }
                case 14: {
                    // Language chosen from the options: raceMode 1, then state 7 reloads the texts
                    // and reopens options screen 5.
                    FixedMath.language = choice;
                    this.raceMode = 1;
                    replaceState(7);
                    saveSettingsRecord(-1);
                    break;
                }
                case 17: {
                    playMenuMusic();
                    showScreen(3);
                    break;
                }
                case 18: {
                    // On the season path the card 20 opens with continuePending set, so the
                    // circuit card needs one extra FIRE before the race (see case 22);
                    // altScrollInitialized is cleared so drawBlock lays out the new text.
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
                    // In a championship only the current round's circuit can be raced.
                    if (this.inChampionship && this.circuitSelection != getChampionshipRound()) {
                        break;
                    }
                    this.raceMode = 1;
                    // The two race choices carry values 3 and 4 (2 and 3 on screens 128 high or
                    // less); 3 sets difficulty 1 and 4 sets difficulty 2.
                    int min = Math.min(4, 3);
                    if (this.screenHeight <= 128) {
                        min--;
                    }
                    int next = min + 1;
                    if (page.getSelectedIndex() != min) {
                        if (page.getSelectedIndex() == next) {
                            difficulty = 2;
                        }
                    } else {
                        difficulty = 1;
                    }
                    int rider;
                    // An empty playerName picks a rider from FixedMath.random(0, 21). After "new
                    // season" sets it to "RIDER", the saved season rider is used.
                    if (this.playerName.length == 0) {
                        rider = FixedMath.random(0, 21);
                    } else {
                        rider = this.seasonRider;
                    }
                    this.riderIndex = rider;
                    // State 6 loads the race on circuitSelection with this rider.
                    replaceState(6);
                    break;
                }
                case 22: {
                    // The season's circuit card uses the same values 3 and 4: 3 races (raceMode 1,
                    // difficulty 2), 4 starts the best-lap session (raceMode 2, difficulty -1).
                    int min = Math.min(6, 3);
                    if (this.screenHeight <= 128) {
                        min -= 2;
                    }
                    int next = min + 1;
                    if (this.seasonMode) {
                        if (!this.continuePending) {
                            if (page.getSelectedIndex() != min) {
                                if (page.getSelectedIndex() == next) {
                                    this.raceMode = 2;
                                    difficulty = -1;
                                }
                            } else {
                                this.raceMode = 1;
                                difficulty = 2;
                            }
                            replaceState(6);
                            break;
                        }
                        // With continuePending set, FIRE only clears it, once drawBlock has laid
                        // out its scroll window, and resets that scroll; the next FIRE starts the
                        // race.
                        if (altScrollInitialized) {
                            this.menuScroll = 0;
                            this.continuePending = false;
                            this.rightSoftKeyLabel = this.backLabel;
                            break;
                        }
                    }
                    break;
                }
                case 26: {
                    // After a quick race the circuit list opens; after a season race the standings
                    // if rounds remain, else the season card.
                    if (!this.seasonMode) {
                        showCircuitList();
                        break;
                    }
                    if (this.seasonInProgress) {
                        replaceState(10);
                        showScreen(40);
                        break;
                    }
                    replaceState(3);
                    showScreen(20);
                    break;
                }
            }
        }
        else if (state == 4) {
            int choice = page.getSelectedIndex();
            switch (pageId) {
                case 9:
                case 10:
                case 12: {
                    if (!atScrollBottom()) {
                        scrollPageDown();
                        if (atScrollBottom()) {
                            this.leftSoftKeyLabel = null;
                        }
                    }
                    break;
                }
                case 30: {
                    // Pause values: 4 resume, 5 quit confirm, 6 toggle option 17 (with a vibration
                    // when switched on), 11 restart the best-lap session.
                    switch (choice) {
                        case 4:
                            resumeGame();
                            popState();
                            refreshScreen();
                            break;
                        case 5:
                            showScreen(32);
                            break;
                        case 6:
                            boolean soundOn = !isOptionSet(17);
                            setOption(17, soundOn);
                            saveSettingsRecord(-1);
                            if (isOptionSet(17)) {
                                startFeedback(3, 2);
                            }
                            int selId = this.activePage.getFlags()[2];
                            showScreen(30);
                            this.activePage.select(selId);
                            break;
                        case 11:
                            // Resets the race and restarts the session in raceMode 2 without
                            // leaving the pause state.
                            resetRace();
                            resetPreviousPosition();
                            resetRaceTime();
                            setRaceMode(2);
                            initSession(1);
                            break;
                    }
                    break;
                }
            }
        }
        else if (state == 9) {
            // popState() runs here on every state-9 input, not only when its result matters.
            // The countdown starts at 15 only when it returns 3 and the last screen id is at least
            // 4.
            if (popState() == 3 && this.activeScreenId >= 4) {
                this.delayCounter = 15;
            }
        } else if (state == 10) {
            // Results-state pages are routed by handleResultsItem.
            handleResultsItem(pageId);
        }
    }

    public final void togglePrompt(int pageId) {
        // The flag toggles only on the menu state (3) for page 3, and the menu is rebuilt for it.
        if (peekState() == 3 && pageId == 3) {
            this.promptVisible = !this.promptVisible;
            buildScreen(pageId);
        }
    }

    protected final void loadIconSet(String items) {
        // the default menu set is compared by reference and always reloaded
        int reload;
        if (items != "/menuparts.png,/motogplogo.png,/menuicons.png") {
            reload = 0;
        } else {
            reload = 1;
        }

        if (iconSet == null || reload != 0)
        {
            iconSet = FixedMath.load("/menu.uspac", items);
        }
    }

    /**
     * The page's second timer (setMode) lands here: the title page 3 moves to the main menu and
     * the exit page 28 exits.
     */
    public final void handleCommand(int pageId) {
        int state = peekState();

        if (state == 3) {
            switch (pageId) {
                case 3: {
                    playMenuMusic();
                    showScreen(4);
                    break;
                }
                case 28: {
                    exitGame(false);
                    break;
                }
            }
        }
    }

    /**
     * Builds "id,name,level,desc,score"; formatText splits kind 13 text at commas into exactly
     * these five entries.
     */
    protected final char[] formatEntry(int id, char[] name, int level, char[] desc, int score) {
        return new StringBuffer().append("").append(id).append(',').append(new String(name)).append(',').append(level).append(',').append(new String(desc)).append(',').append(score).toString().toCharArray();
    }

    /*
     * Lays out text blocks line by line; within a block, the first line holding a ':' is split
     * into a left-aligned label and a right-aligned value, and the lines after it are drawn
     * right-aligned. With a null graphics only the resulting y is computed.
     */
    private static int drawSectionText(Graphics graphics, int x, int y, int valueOffset, char[][][] blocks, int from,
            int to, FixedMath labelFont, FixedMath valueFont, boolean spaced) {
        // spaced adds one pixel above the first block and one more after each block.
        if (spaced) {
            y++;
        }
        for (; from < to; from++) {
            int labelLine = 0;
            char[][] lines = blocks[from];
            int colon = -1;
            while (true) {
                if (labelLine >= lines.length) {
                    labelLine = -1;
                    break;
                }
                colon = new String(lines[labelLine]).indexOf(":");
                if (colon >= 0) {
                    break;
                }
                labelLine++;
            }
            for (int line = 0; line < lines.length; line++) {
                if (colon >= 0 && labelLine == line) {
                    if (graphics != null) {
                        // Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT, so the label starts at x
                        // and the value ends at x + valueOffset. Example: "Speed:12" draws "Speed"
                        // at x and "12" flush right.
                        labelFont.drawChars(graphics, lines[line], 0, colon, x, y, 20);
                        valueFont.drawChars(graphics, lines[line], colon + ":".length(),
                                lines[line].length - (colon + ":".length()), x + valueOffset, y, 24);
                    }
                    // A split line is as tall as the taller of the two fonts.
                    y += Math.max(labelFont.getHeight(), valueFont.getHeight());
                } else if (colon >= 0 && labelLine < line) {
                    if (graphics != null) {
                        valueFont.drawText(graphics, lines[line], x + valueOffset, y, 24);
                    }
                    y += labelFont.getHeight();
                } else {
                    if (graphics != null) {
                        labelFont.drawText(graphics, lines[line], x, y, 20);
                    }
                    y += labelFont.getHeight();
                }
            }
            // One pixel between blocks, two when spaced.
            y++;
            if (spaced) {
                y++;
            }
        }
        return y;
    }

    /**
     * A soft key on a page; label is the key's text array, matched by identity. State 3 pages go
     * to dispatchCommand, and the pause pages of state 4 are handled here.
     */
    public final void applyItem(FixedMath page, int pageId, Object label) {
        int state = peekState();
        if (state == 3) {
            dispatchCommand(pageId, label);
        } else if (state == 4) {
            switch (pageId) {
                case 30: {
                    // Back on the pause page resumes the race and pops back to state 5.
                    if (label == this.backLabel) {
                        resumeGame();
                        popState();
                        refreshScreen();
                    }
                    return;
                }
                case 31: {
                    if (label == this.yesLabel) {
                        // Yes on the quit confirm: the music stops, the page clears, the pause
                        // state is popped and the race state replaced by 2, which reloads the
                        // menus.
                        stopMusic();
                        restoreMenu();
                        popState();
                        replaceState(2);
                        // Backing out of race mode 2 also resets the race, previous position, race
                        // time and session. Race mode is then always 1.
                        if (this.raceMode == 2) {
                            resetRace();
                            resetPreviousPosition();
                            resetRaceTime();
                            setRaceMode(2);
                            initSession(1);
                        }
                        this.raceMode = 1;
                        return;
                    }
                    break;
                }
                case 32: {
                    if (label != this.yesLabel) {
                        if (pageId != 32) {
                            stopMusic();
                            restoreMenu();
                            popState();
                            replaceState(2);
                            showScreen(22);
                            return;
                        }
                        break;
                    }
                    // The yes label here switches to phase 2 and steps back a state.
                    setPhase(2);
                    popState();
                    return;
                }
                default: {
                    return;
                }
            }
            // Any other label on pages 31 and 32 returns to the pause page.
            showScreen(30);
        }
    }

    /**
     * Help menus: 8 (from the main menu) and 33 (from the pause page) list text pages 9 and 10,
     * and on 8 also 11 and 12; ids 9 and 10 build single text pages and 11 the info page.
     * secondaryTarget is where back goes.
     */
    protected final FixedMath buildMenu(int id, int secondaryTarget) {
        switch (id) {
            case 8:
            case 33:
            {
                addItem(id, 1, getText(31), -2, secondaryTarget, this.softKeyLeft, this.backLabel, this.bodyFont);
                addItem(id, 0, getText(41), null, 9, this.smallFont);
                addItem(id, 1, getText(40), null, 10, this.smallFont);
                if (id != 33) {
                    addItem(id, 11, getText(65921), null, 11, this.smallFont);
                    addItem(id, 9, getText(33), null, 12, this.smallFont);
                }
                return build();
            }
            case 9:
                return buildTextMenu(id, 9, secondaryTarget, 42, null, getText(41));
            case 10:
                return buildTextMenu(id, 9, secondaryTarget, 59, new char[][] {new char[0], this.pauseLabel}, getText(40));
            case 11:
                return buildInfoScreen(id, secondaryTarget);
        }
        return null;
    }

    public final void showItemHint(FixedMath page, int pageId) {
        // The hint is shown only while the page is not scrolled to the bottom, for kind 9 or page 12.
        if (((page.getFlags()[1] == 9) || (pageId == 12)) && !atScrollBottom())
        {
            this.leftSoftKeyLabel = this.selectLabel;
        }
        if ((pageId == 22) ||
                (pageId == 21)) {
            if (!this.seasonMode) {
                if ((page.getSelectedIndex() == 0) &&
                        (this.circuitSelection > 18))
                    this.leftSoftKeyLabel = null;
            }
            else if ((page.getSelectedIndex() == 0) &&
                    (this.circuitSelection > this.seasonCircuit))
            {
                this.leftSoftKeyLabel = null;
                return;
            }
        }
    }

    public final void hideItemHint(FixedMath page, int pageId) {
        // Mirrors showItemHint: the hint is removed only once the page is scrolled to the bottom.
        if (((page.getFlags()[1] == 9) || (pageId == 12)) && atScrollBottom())
        {
            this.leftSoftKeyLabel = null;
        }

        if ((pageId == 22) ||
                (pageId == 21)) {
            if (!this.seasonMode) {
                if ((page.getSelectedIndex() == 0) &&
                        (this.circuitSelection > 18))
                {
                    this.leftSoftKeyLabel = null;
                    return;
                }
            }
            else {
                if ((page.getSelectedIndex() == 0) &&
                        (this.circuitSelection > this.seasonCircuit))
                    this.leftSoftKeyLabel = null;
            }
        }
    }

    /**
     * Per-tick keys on menu pages: arms the paging arrows and steps the rider, circuit, award or
     * value pages left and right, rebuilding the page after each step.
     */
    public final void handleMenu(FixedMath page, int pageId) {
        // prepareScreen leaves -21555 for the new page; the first call here turns it into 0, after
        // which layoutPage draws the arrows.
        if (leftArrowTimer == -21555) {
            leftArrowTimer = 0;
        }
        leftArrowTimer--;
        rightArrowTimer--;
        upArrowTimer--;
        downArrowTimer--;
        // Up and down presses here only arm the vertical arrow timers.
        if (isKeyPressed(32772)) {
            upArrowTimer = 3;
            downArrowTimer = 0;
        } else if (isKeyPressed(65792)) {
            upArrowTimer = 0;
            downArrowTimer = 3;
        }
        switch (pageId) {
            case 19:
            case 18: {
                // Riders cycle 0 to 20: back from 0 gives 20 and forward from 20 gives 0; in
                // season mode the choice also becomes seasonRider.
                int current = riderIndex;
                if (isKeyPressed(131088)) {
                    int previous = current - 1;
                    if (previous < 0) {
                        previous = 20;
                    }
                    riderIndex = previous;
                    if (seasonMode) {
                        seasonRider = previous;
                    }
                    // Rebuilds the page under its own id so the card shows the new rider.
                    showScreen(page.getFlags()[0]);
                    leftArrowTimer = 3;
                    rightArrowTimer = 0;
                } else if (isKeyPressed(262208)) {
                    int next = current + 1;
                    if (next == 21) {
                        next = 0;
                    }
                    riderIndex = next;
                    if (seasonMode) {
                        seasonRider = next;
                    }
                    showScreen(page.getFlags()[0]);
                    leftArrowTimer = 0;
                    rightArrowTimer = 3;
                }
                break;
            }
            // Circuits cycle 0 to 17 the same way.
            case 21:
            case 22: {
                int current = circuitSelection;
                if (isKeyPressed(131088)) {
                    if (--current < 0) {
                        current = 17;
                    }
                    circuitSelection = current;
                    showScreen(pageId);
                    leftArrowTimer = 3;
                    rightArrowTimer = 0;
                } else if (isKeyPressed(262208)) {
                    if (++current >= 18) {
                        current = 0;
                    }
                    circuitSelection = current;
                    showScreen(pageId);
                    leftArrowTimer = 0;
                    rightArrowTimer = 3;
                }
                break;
            }
            case 24: {
                int current = achievementIndex;
                // entries 2, 3 and 9 are skipped
                if (isKeyPressed(131088)) {
                    // Example: back from 4 lands on 1, skipping 3 and 2; forward from 8 lands on
                    // 10, skipping 9.
                    do {
                        if (--current < 0) {
                            current = 17;
                        }
                    } while (current == 3 || current == 2 || current == 9);
                    achievementIndex = current;
                    showScreen(pageId);
                    leftArrowTimer = 3;
                    rightArrowTimer = 0;
                } else if (isKeyPressed(262208)) {
                    do {
                        if (++current >= 18) {
                            current = 0;
                        }
                    } while (current == 3 || current == 2 || current == 9);
                    achievementIndex = current;
                    showScreen(pageId);
                    leftArrowTimer = 0;
                    rightArrowTimer = 3;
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
                    // selectedValue's position is looked up in the first 10 valueOrder entries.
                    // If it is not found, the value itself is used as the index.
                    int index = 0;
                    while (true) {
                        if (index >= 10) {
                            index = current;
                            break;
                        }
                        if (valueOrder[index] == current) {
                            break;
                        }
                        index++;
                    }
                    // Example: selectedValue 8 sits at index 3; forward gives valueOrder[4] = 1
                    // and back gives valueOrder[2] = 2.
                    int next = index + step;
                    if (next == 10) {
                        next = 0;
                    } else if (next < 0) {
                        next = 9;
                    }
                    selectedValue = valueOrder[next];
                    showScreen(pageId);
                    // The arrow on the side of the key shows pressed for three ticks, the other
                    // one unpressed.
                    leftArrowTimer = (step != -1) ? 0 : 3;
                    rightArrowTimer = (step == 1) ? 3 : 0;
                }
                // On these pages the vertical timers count down twice per tick.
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
     * included, goes to rethrow and is thrown; true is returned only after every field is
     * written.
     */
    public final boolean writeSaveData(DataOutputStream stream) {
        try {
            // playerName must not be null here; an empty name is saved as an empty string.
            stream.writeUTF(new String(playerName));
            // A missing team name is stored as empty so writeUTF gets a string.
            if (this.teamName == null) {
                this.teamName = new char[0];
            }
            stream.writeUTF(new String(this.teamName));
            stream.writeInt(this.seasonRider);
            stream.writeInt(this.seasonCircuit);
            short[] points = getPoints();
            // Points of all 21 riders; the points array needs at least 21 entries.
            for (int i = 0; i < 21; i++) {
                stream.writeShort(points[i]);
            }
            stream.writeInt(this.raceCount);
            stream.writeInt(this.winCount);
            stream.writeInt(this.podiumCount);
            stream.writeInt(this.poleCount);
            stream.writeInt(this.lapRecordCount);
            stream.writeInt(this.score);
            // Written as the circuit count; readState reads it back and discards it.
            stream.writeInt(18);
            // The tip index is static, so it is saved by whichever instance writes.
            stream.writeInt(currentTip);
            // For each circuit eventBase and trackRecords alternate; readState reads them in the
            // same pairs.
            for (int i = 0; i < 18; i++) {
                stream.writeInt(this.eventBase[i]);
                stream.writeInt(this.trackRecords[i]);
            }
            // 1 when sound is enabled, the inverse of soundDisabled.
            if (!this.soundDisabled) {
                stream.writeInt(1);
            } else {
                stream.writeInt(0);
            }
            stream.writeInt(hardSkillScore);
            stream.writeInt(normalSkillScore);
            // No count precedes these shorts, so the record's size depends on pastRanks.length.
            for (int i = 0; i < this.pastRanks.length; i++) {
                stream.writeShort(this.pastRanks[i]);
            }
            stream.writeInt(this.resultCount);
            // 21 result slots, all 0 when no race result exists yet.
            for (int i = 0; i < 21; i++) {
                int result;
                if (this.raceResults != null) {
                    result = this.raceResults[i];
                } else {
                    result = 0;
                }
                stream.writeInt(result);
            }
            for (int i = 0; i < 18; i++) {
                stream.writeShort(this.anchorX[i]);
                stream.writeShort(this.anchorY[i]);
            }
            stream.writeBoolean(this.seasonInProgress);
            // perLevelRates needs 18 rows of 4 here, built by command 34, the reset or readState;
            // a missing row throws and is rethrown.
            for (int i = 0; i < 18; i++) {
                for (int j = 0; j < 4; j++) {
                    stream.writeInt(this.perLevelRates[i][j]);
                }
            }
            stream.writeInt(bonusCount);
            for (int i = 0; i < 18; i++) {
                boolean completed;
                if (this.completedCircuits != null && this.completedCircuits[i]) {
                    completed = true;
                } else {
                    completed = false;
                }
                stream.writeBoolean(completed);
            }
            // The season position comes last, so every earlier field has to read back before it.
            stream.writeInt(this.seasonRound);
            stream.writeLong(this.playTime);
            stream.writeInt(this.seasonProgress);
            stream.writeBoolean(this.continuePending);
            return true;
        }
        catch (Throwable undeclared$)
        {
            throw rethrow(undeclared$);
        }
    }

    /**
     * Reads the store written by writeSaveData, field by field in the same order and widths; a
     * short stream throws part way, after the fields before it have already been replaced.
     */
    public final void readState(DataInputStream stream) {
        try {
            playerName = stream.readUTF().toCharArray();
            teamName = stream.readUTF().toCharArray();
            seasonRider = stream.readInt();
            seasonCircuit = stream.readInt();
            short[] shorts = new short[21];
            for (int i = 0; i < 21; i++) {
                shorts[i] = stream.readShort();
            }
            // setPoints keeps this new array as the points table.
            setPoints(shorts);
            raceCount = stream.readInt();
            winCount = stream.readInt();
            podiumCount = stream.readInt();
            poleCount = stream.readInt();
            lapRecordCount = stream.readInt();
            score = stream.readInt();
            // Discards the circuit count written as 18.
            stream.readInt();
            currentTip = stream.readInt();
            int[] levels = new int[18];
            int[] rates = new int[18];
            for (int i = 0; i < 18; i++) {
                levels[i] = stream.readInt();
                if (levels[i] == 0) {
                    // A stored level of zero is replaced by the default, 10 times stat 2 of the
                    // trackData entry. For example, a stat of 7 gives 7 * 10 * 100 / 100 = 70, the
                    // same default the reset in dispatchCommand uses.
                    if (i < trackData.length) { // hidden table trackData
                    levels[i] = unpack(trackData[i], 2) * 10 * 100 / 100;
                    }
                }
                rates[i] = stream.readInt();
            }
            eventBase = levels;
            trackRecords = rates;
            // Makes sure the rank history exists before pastRanks is filled below.
            ensureHistory();
            // The stored flag is inverted: sound is disabled only when the saved int is zero.
            if (stream.readInt() != 0) {
                soundDisabled = false;
            } else {
                soundDisabled = true;
            }
            setHardSkillScore(stream.readInt());
            setNormalSkillScore(stream.readInt());
            // The number of shorts read here is set by the current pastRanks length, so that
            // array must already have the saved size.
            for (int i = 0; i < pastRanks.length; i++) {
                pastRanks[i] = stream.readShort();
            }
            resultCount = stream.readInt();
            int[] counts = new int[21];
            for (int i = 0; i < 21; i++) {
                counts[i] = stream.readInt();
            }
            setRaceResults(resultCount, counts);
            // Anchors were saved as shorts and are widened back to ints.
            anchorX = new int[18];
            anchorY = new int[18];
            for (int i = 0; i < 18; i++) {
                anchorX[i] = stream.readShort();
                anchorY[i] = stream.readShort();
            }
            seasonInProgress = stream.readBoolean();
            // All 18 rows are rebuilt, so the table from command 34 is replaced by the saved one.
            perLevelRates = new int[18][];
            for (int i = 0; i < 18; i++) {
                perLevelRates[i] = new int[4];
                for (int j = 0; j < 4; j++) {
                    perLevelRates[i][j] = stream.readInt();
                }
            }
            bonusCount = stream.readInt();
            completedCircuits = new boolean[18];
            for (int i = 0; i < 18; i++) {
                completedCircuits[i] = stream.readBoolean();
            }
            seasonRound = stream.readInt();
            playTime = stream.readLong();
            seasonProgress = stream.readInt();
            continuePending = stream.readBoolean();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Builds the page for screen id by the current state: states 1, 2, 3 and 11 through
     * buildScreen, 4 and 6 the pause pages, 9 the resume prompt, 5 and 10 through getScreen. It
     * then sets up the page's scroll rows from its kind and returns it.
     */
    public final FixedMath prepareScreen(int id) {
        // No paging arrows until the first handleMenu tick of this page.
        leftArrowTimer = -21555;
        int state = peekState();
        FixedMath screen = null;
        // The kind of the page being replaced decides whether its scroll rows are dropped.
        int previousKind = activePage != null ? activePage.getFlags()[1] : 0;
        if (state != 1 && state != 2 && state != 3 && state != 11) {
            if (state != 4 && state != 6) {
                if (state == 9) {
                    // Resume prompt: a kind 2 header with no targets and one text item.
                    addItem(2, 2, getText(39), -3, -3, null, null, bodyFont);
                    addItem(2, 0, getText(13), null, -1, smallFont);
                    screen = build();
                } else if (state == 5 || state == 10) {
                    screen = getScreen(id);
                }
            } else {
                screen = activePage;
                switch (id) {
                    case 9:
                    case 10:
                        screen = buildMenu(id, 33);
                        break;
                    case 30:
                        {
                            // Pause page values: 4 resume, 5 quit (target 32, not in variant 2),
                            // 11 restart (variant 2 only), 12 debug times, 6 option 17 with its
                            // on/off text, 8 help (33), 9 quit (target 31).
                            addItem(30, 1, getText(39), -2, -1, this.softKeyLeft, this.backLabel, this.baseFont);
                            addItem(30, 4, getText(131499), null, -1, this.baseFont);
                            if (variant != 2) {
                                addItem(30, 5, getText(131502), null, 32, this.baseFont);
                            }
                            if (variant == 2) {
                                addItem(30, 11, getText(186), null, -1, this.baseFont);
                            }
                            if (debugMode) {
                                addItem(30, 12, "DEBUG TIMES".toCharArray(), null, 34, this.baseFont);
                            }
                            char[] label = getText(46);
                            char[][] values = new char[1][];
                            values[0] = getText(hasFlag(1) ? 44 : 45);
                            addItem(30, 6, label, values, -1, this.baseFont);
                            addItem(30, 8, getText(31), null, 33, this.baseFont);
                            addItem(30, 9, getText(16), null, 31, this.baseFont);
                            screen = build();
                            break;
                        }
                    case 31:
                        {
                            // Quit confirm with yes/no soft keys, going back to the pause page 30.
                            addItem(31, 16, null, -1, 30, this.yesLabel, this.noLabel, this.baseFont);
                            addItem(31, 0, getText(38), null, -1, this.smallFont);
                            screen = build();
                            break;
                        }
                    case 32:
                        {
                            // Built with the same ids as page 31; only the text differs.
                            addItem(31, 16, null, -1, 30, this.yesLabel, this.noLabel, this.baseFont);
                            addItem(31, 0, getText(131501), null, -1, this.smallFont);
                            screen = build();
                            break;
                        }
                    case 33:
                        screen = buildMenu(id, 30);
                        break;
                    case 34:
                        {
                            // Debug page listing the best lap, checkpoints 1 to 3 and the first
                            // lap, each through formatTime.
                            addItem(34, 14, "TRACK TIMES".toCharArray(), 30, 30, this.yesLabel, this.noLabel, this.baseFont);
                            char[][] values = new char[1][];
                            values[0] = formatTime(bestTime, format, false);
                            addItem(34, 0, "BEST LAP: $0".toCharArray(), values, -1, this.smallFont);
                            for (int checkpoint = 1; checkpoint < 4; checkpoint++) {
                                values[0] = formatTime(checkpoints[checkpoint], format, false);
                                addItem(34, checkpoint, ("Checkpoint " + checkpoint + " :$0").toCharArray(), values, -1, this.smallFont);
                            }
                            values[0] = formatTime(firstLapTime, format, false);
                            addItem(34, 5, "FIRST LAP: $0".toCharArray(), values, -1, this.smallFont);
                            screen = build();
                            break;
                        }
                    default:
                        break;
                }
            }
        } else {
            screen = buildScreen(id);
        }
        // Scroll setup by page kind follows.
        int kind = screen.getFlags()[1];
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
                    // Room for the title bar: two font heights less a quarter, for example 32 - 4
                    // = 28 with a 16-pixel font, the same bar height drawPageFrame draws.
                    int headerHeight = screen.getTextBlocks() != null ? (bodyFont.getHeight() << 1) - (bodyFont.getHeight() >> 2) : 0;
                    int softKeyHeight = baseFont.getHeight();
                    int available = screenHeight - headerHeight - softKeyHeight;
                    // Kind 14 measures the page frame instead and keeps one body-font line free.
                    if (screen.getFlags()[1] == 14) {
                        drawPageFrame(null, null, textBounds, true, false);
                        available = textBounds[3];
                    }
                    if (kind == 14) {
                        contentHeight = available - bodyFont.getHeight();
                    } else {
                        contentHeight = available;
                    }
                    // A scrolling page being replaced loses its rows first so addRows starts
                    // fresh.
                    if (isScrollingKind(previousKind)) {
                        dropRows();
                    }
                    if (isScrollingKind(screen.getFlags()[1])) {
                        int spacing = kind != 14 ? baseFont.getHeight() : smallFont.getHeight();
                        // Rows are one pixel taller than the font. Example: 200 pixels with
                        // 17-pixel rows fit 11 rows; 15 items then need the markers, so two
                        // base-font lines come off.
                        int rowHeight = spacing + 1;
                        // Leave room for the scroll arrows when not all rows fit
                        int scrollSpace = contentHeight / rowHeight < screen.getItemCount() ? 2 * baseFont.getHeight() : 0;
                        addRows(contentHeight - scrollSpace, screen.getItemCount(), rowHeight, 0, false);
                        return screen;
                    }
                    break;
                }
            case 2:
            case 9:
            case 15:
            case 16:
                {
                    // Kind 9 pages reserve no header; contentHeight leaves two body-font lines for
                    // the markers.
                    boolean reserveHeader = kind != 9;
                    drawPageFrame(null, null, listBounds, reserveHeader, false);
                    contentHeight = listBounds[3] - (bodyFont.getHeight() << 1);
                    if (isScrollingKind(previousKind)) {
                        dropRows();
                    }
                    // The marker space is reserved when the first item's lines alone overflow the
                    // area.
                    int scrollSpace = screen.getTextBlocks()[0].length * (smallFont.getHeight() + 1) > contentHeight ? 2 * baseFont.getHeight() : 0;
                    addRows(contentHeight - scrollSpace, screen.getItemCount(), smallFont.getHeight() + 1, 0, false);
                    break;
                }
            case 13:
                {
                    int height = measureRow(5);
                    layout.getFrameRect(1, textBounds);
                    int used = height + textBounds[3];
                    int pageHeight = screenHeight - used - 2 * baseFont.getHeight();
                    int length = screen.getTextBlocks().length;
                    layout.getFrameRect(4, textBounds);
                    int rowHeight = textBounds[3] + 1;
                    contentHeight = pageHeight;
                    addRows(contentHeight, length, rowHeight, 0, false);
                    // selectedIndex is 1-based, so row is the 0-based row to centre.
                    int row = selectedIndex - 1;
                    // Scroll so that the selected row sits in the middle of the page
                    int top = row > pageSize() / 2 ? row - pageSize() / 2 : 0;
                    setTop(top);
                    // Kind 13 pages get a 1000 ms timeout and the cursor on column 0.
                    timeout = 1000;
                    cursor = 0;
                    return screen;
                }
            default:
                break;
        }
        return screen;
    }

    /**
     * A text page: a header of the given kind with title and soft keys, then one text item with
     * optional args.
     */
    private FixedMath buildTextMenu(int id, int kind, int secondaryTarget, int textId, char[][] args, char[] title) {
        char[] secondaryLabel = null;
        // Only ids 9, 10 and 12 get the back label as a second soft key.
        if (id == 9 || id == 10 || id == 12) {
            secondaryLabel = backLabel;
        }
        addItem(id, 9, title, -2, secondaryTarget, selectLabel, secondaryLabel, bodyFont);
        String s = new String(getText(textId));
        // Text 59 loses its <b>...</b> part: "<s>A<b>B</b>C</s>" becomes "AC".
        if (textId == 59 || textId == -1 || textId == -1) {
            String tagged = new String(getText(textId));
            s = "" + substringBetween(tagged, "<s>", "<b>", true) + substringBetween(tagged, "</b>", "</s>", true);
        }
        addItem(id, 0, s.toCharArray(), args, -1, smallFont);
        return build();
    }

    /**
     * Info page built from tagged sections of text 65922, each on its own line in the order CO,
     * QR, NS, A, R, O, an optional buy line, H and E; compact drops CO, NS and A.
     */
    private FixedMath buildInfoScreen(int id, int secondaryTarget) {
        String upToCo = "";
        String tagged = new String(getText(65922));
        if (!compact) {
            upToCo = "" + substringBetween(tagged, "<CO>", "</CO>", true) + "\n";
        }
        String upToA = upToCo + substringBetween(tagged, "<QR>", "</QR>", true) + "\n";
        if (!compact) {
            upToA = upToA + substringBetween(tagged, "<NS>", "</NS>", true) + "\n";
        }
        if (!compact) {
            upToA = upToA + substringBetween(tagged, "<A>", "</A>", true) + "\n";
        }
        String upToR = upToA + substringBetween(tagged, "<R>", "</R>", true) + "\n";
        String upToO = upToR + substringBetween(tagged, "<O>", "</O>", true) + "\n";
        String buySetup = ((MIDlet) GameMidlet.instance).getAppProperty("C2M-BuySetup");
        // The buy entry is offered only when enabled for this screen and a store URL is configured
        int flag;
        if (buySetup != null) {
            // "exit" is the hook on the exit page 28, or on page 29 when not reached from the main
            // menu; "menu" everywhere else.
            String hook = (activeScreenId == 29 && previousScreenId != 4 || activeScreenId == 28) ? "exit" : "menu";
            if (buySetup.indexOf(hook) != -1) {
                String platformUrl = ((MIDlet) GameMidlet.instance)
                        .getAppProperty("C2M-URL-" + languageCodes[FixedMath.language]);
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
            // The buy line is the back label's text followed by the MG section for the layout in
            // use.
            String buyTitle = new String(getBackLabel());
            String buyLine;
            if (compact) {
                buyLine = buyTitle + substringBetween(tagged, "<MG2>", "</MG>", true);
            } else {
                buyLine = buyTitle + substringBetween(tagged, "<MG1>", "<MG2>", true);
            }
            upToO = upToO + buyLine + "\n";
        }
        String upToH = upToO + substringBetween(tagged, "<H>", "</H>", true) + "\n";
        char[] text = (upToH + substringBetween(tagged, "<E>", "</E>", true)).toCharArray();
        addItem(id, 9, getText(65921), -2, secondaryTarget, this.selectLabel, this.backLabel, this.bodyFont);
        addItem(id, 0, text, null, -1, this.smallFont);
        return build();
    }

    /**
     * Soft-key presses on state-3 pages; label is the key's text array, matched by identity with
     * the label fields.
     */
    public final void dispatchCommand(int id, Object label) {
        switch (id) {
            case 0:
            case 10:
            case 11:
                // Back on pages 0, 10 and 11 opens screen 8.
                if (label == backLabel) {
                    showScreen(8);
                    return;
                }
                break;
            case 1:
                if (label == yesLabel || label == noLabel) {
                    // Flag 17 records whether yes was chosen, and it is only touched when one of
                    // the two labels was pressed.
                    setOption(17, label == yesLabel);
                }
                // Shows screen 3 when saveSettingsRecord(-1) returns true, otherwise screen 17.
                if (saveSettingsRecord(-1)) {
                    showScreen(3);
                    return;
                }
                showScreen(17);
                break;
            case 24:
                activeEvent = null;
                showScreen(23);
            // Event 24 has no break and continues into this case after switching to state 23, so
            // the yes label also opens the store link from there.
            case 7:
                // Yes saves, clears input and opens the platform store URL. The screen closes
                // after yes only without a purchase, and after any other key only with one.
                if (label == yesLabel) {
                    saveSettingsRecord(-1);
                    saveProgressRecord(-1);
                    stopTrack();
                    openUrl(((MIDlet) GameMidlet.instance)
                            .getAppProperty("C2M-URL-" + languageCodes[FixedMath.language]));
                    if (!hasPurchase) {
                        exitGame(false);
                        return;
                    }
                } else if (hasPurchase) {
                    exitGame(false);
                    return;
                }
                break;
            case 13:
                // Yes on page 13 sets hasPurchase, clears shown and opens page 28 after reloading
                // the background picture.
                if (label == yesLabel) {
                    initSession(-1);
                    saveSettingsRecord(-1);
                    backgroundImage = FixedMath.loadImage("?04?");
                    hasPurchase = true;
                    shown = false;
                    showScreen(28);
                    return;
                }
                break;
            case 15:
                if (label == yesLabel) {
                    dropSeason();
                    // Yes stores "RIDER" as the name and marks the state dirty before moving on.
                    playerName = "RIDER".toCharArray();
                    initSession(1);
                    dirty = true;
                    // a new season, as main item 2 starts it when no career is saved
                    this.seasonMode = true;
                    showScreen(18);
                    return;
                }
                if (label == noLabel) {
                    showScreen(4);
                    return;
                }
                break;
            case 16:
                // Name entry: select keeps a non-empty name and opens the rider choice; delete
                // removes a character; back drops the name and returns to the main menu.
                if (label != selectLabel) {
                    if (label == deleteLabel) {
                        deleteChar();
                        return;
                    }
                    if (label == backLabel) {
                        playerName = new char[0];
                        showScreen(4);
                        return;
                    }
                    break;
                }
                if (textChars.length > 0) {
                    playerName = textChars;
                    showScreen(18);
                    return;
                }
                break;
            case 18:
            case 19:
                // Only the back label continues past this check. On screen 18 it also clears
                // the stored name and calls initSession(1) before returning to screen 4.
                if (label == softKeyLeft && id == 18 || label != backLabel) {
                    break;
                }
                if (id == 18) {
                    playerName = new char[0];
                    initSession(1);
                }
                showScreen(4);
                return;
            case 21:
                if (label == backLabel) {
                    showScreen(4);
                    return;
                }
                break;
            case 22:
                if (label == backLabel) {
                    showScreen(20);
                    return;
                }
                break;
            case 28:
                {
                    String buySetup = ((MIDlet) GameMidlet.instance).getAppProperty("C2M-BuySetup");
                    int flag;
                    if (buySetup != null) {
                        String hook = (activeScreenId == 29 && previousScreenId != 4 || activeScreenId == 28) ? "exit" : "menu";
                        if (buySetup.indexOf(hook) != -1) {
                            String platformUrl = ((MIDlet) GameMidlet.instance)
                                    .getAppProperty("C2M-URL-" + languageCodes[FixedMath.language]);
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
                    // Without the buy entry neither key acts on page 28.
                    if (flag != 0) {
                        if (label == yesLabel) {
                            shown = true;
                            saveSettingsRecord(-1);
                            saveProgressRecord(-1);
                            stopTrack();
                            openUrl(((MIDlet) GameMidlet.instance)
                                    .getAppProperty("C2M-URL-" + languageCodes[FixedMath.language]));
                            exitGame(false);
                            return;
                        }
                        if (label == noLabel) {
                            exitGame(false);
                            return;
                        }
                    }
                    break;
                }
            case 42:
                if (label == yesLabel) {
                    // Resets progress to defaults and saves record 0. The rate table starts at 10
                    // times stat 2 of the trackData entry, for example 7 gives 70.
                    dropSeason();
                    winCount = 0;
                    podiumCount = 0;
                    poleCount = 0;
                    lapRecordCount = 0;
                    score = 0;
                    int[] levels = new int[18];
                    int[] rates = new int[18];
                    for (int i = 0; i < 18; i++) {
                        if (i >= trackData.length) break; // hidden table trackData
                        levels[i] = unpack(trackData[i], 2) * 10 * 100 / 100;
                        rates[i] = 10 * unpack(trackData[i], 2);
                    }
                    eventBase = levels;
                    trackRecords = rates;
                    resetHistory();
                    setHardSkillScore(0);
                    setNormalSkillScore(200);
                    perLevelRates = new int[18][];
                    for (int r = 0; r < 18; r++) {
                        perLevelRates[r] = new int[4];
                        if (r >= trackData.length) continue; // hidden table trackData
                        perLevelRates[r][0] = 10 * unpack(trackData[r], 2);
                        for (int level = 1; level < 4; level++) {
                            perLevelRates[r][level] = 10 * interpolate(trackData[r], level) * 100 / 100;
                        }
                    }
                    anchorX = new int[18];
                    anchorY = new int[18];
                    completedCircuits = new boolean[18];
                    playTime = 0L;
                    saveProgressRecord(0);
                }
                showScreen(5);
                return;
            default:
                break;
        }
    }

    /**
     * Builds the menu-state page for a screen id with addItem calls and build; returns null for
     * ids it does not know.
     */
    protected final FixedMath buildScreen(final int screenState) {
        char[] nameText;
        char[] leftLabel;
        FixedMath scr;

        switch (screenState) {
            case 16:
                // The entry field shows the typed characters, with a trailing '_' while there is
                // room for more.
                nameText = this.textChars;
                // While the buffer has room, an underscore is appended to the copied name.
                if (!isBufferFull()) {
                    nameText = concatChars(nameText, new char[]{'_'});
                }
                // The select key shows only with a non-empty name. An empty name also switches the
                // right key to the back label and -3.
                leftLabel = this.textChars.length != 0 ? this.selectLabel : null;
                char[] rightLabel;
                if (this.textChars.length == 0) {
                    rightLabel = this.backLabel;
                } else {
                    rightLabel = this.deleteLabel;
                }
                addItem(16, 3, null, this.textChars.length != 0 ? -1 : -3, -1, leftLabel, rightLabel, this.bodyFont);
                addItem(16, 0, getText(0xF), null, -1, this.bodyFont);
                addItem(16, 1, nameText, null, -1, this.bodyFont);
                return build();

            case 0: {
                addItem(0, 1, null, -2, -3, this.softKeyLeft, this.backLabel, this.bodyFont);
                // Inclusive bound: FixedMath.languageNames must hold at least 6 entries.
                for (int i = 0; i <= 5; i++) {
                    addItem(14, i, FixedMath.languageNames[i], null, -1, this.bodyFont);
                }
                return build();
            }

            case 1:
                // Yes/no question (kind 16) whose answer dispatchCommand stores as option 17.
                addItem(1, 16, null, -2, -1, this.yesLabel, this.noLabel, this.bodyFont);
                addItem(1, 0, getText(65857), null, -1, this.smallFont);
                return build();

            case 3:
                // Title page (kind 5) with one prompt line.
                addItem(3, 5, null, -3, -3, this.selectLabel,
                        this.backLabel, this.bodyFont);

                // With promptVisible unset the line is still added, with empty text, so the item
                // count stays the same.
                if (!this.promptVisible) {
                    addItem(3, 0, new char[0], null, -1, this.baseFont);
                } else {
                    addItem(3, 0, getText(13), null, -1, this.baseFont);
                }
                scr = build();
                // The 600 ms timer blinks the prompt through onPageTimer; the 10000 ms timer moves
                // on to the main menu through setMode.
                scr.setDelay(600);
                scr.setDuration(10000);
                return scr;

            case 4: {
                // The splash picture is released once the main menu is built.
                backgroundImage = null;

                int descIdx = this.demoMode ? 65924 : 0x10;
                
                // Header of the main menu; its right key carries the exit label with target 13,
                // the exit confirm.
                addItem(4, 1, getText(descIdx), -2, 0x000D,
                        this.softKeyLeft, this.exitLabel, this.bodyFont);
                // Shown only outside demo mode and with a non-empty playerName. playerName must not be
                // null here, since its length is read.
                if (!this.demoMode && this.playerName.length != 0) {
                    addItem(4, 0, getText(0x3E), null, -1, this.bodyFont);
                }
                addItem(4, 1, getText(65862), null, -1, this.bodyFont);
                if (!this.demoMode) {
                    // New career: while a name is kept, target 15 asks before overwriting; without
                    // one, handleInput starts the season at once.
                    addItem(4, 2,
                            getText(65861),
                            null,
                            (this.playerName.length == 0) ? -1 : 0x000F,
                            this.bodyFont);
                }
                if (!this.demoMode) {
                    addItem(4, 5, getText(0xF8),
                            null, 0x0017, this.bodyFont);
                }
                addItem(4, 8, getText(0x3F),
                        null, -1, this.bodyFont);
                // Value 3 opens screen 5, the options.
                addItem(4, 3, getText(0x22),
                        null, 0x0005, this.bodyFont);

                // Buy-setup flag and URL check
                boolean menuAllowed = false;
                {
                    // The buy entry needs three things. The buy-setup property must exist, and it
                    // must contain "exit" in states 0x1C, or 0x1D with mode other than 4, or
                    // "menu" otherwise. The URL property for languageCodes[FixedMath.language] must
                    // also be non-empty. The same check appears twice in case 0x1C and must stay
                    // in step.
                    String buyStr = ((javax.microedition.midlet.MIDlet) GameMidlet.instance)
                            .getAppProperty("C2M-BuySetup");
                    if (buyStr != null) {
                        String filter = (((this.activeScreenId == 0x1D) && (this.previousScreenId != 4))
                                || (this.activeScreenId == 0x1C)) ? "exit" : "menu";
                        if (buyStr.indexOf(filter) != -1) {
                            String urlVal = ((javax.microedition.midlet.MIDlet) GameMidlet.instance)
                                    .getAppProperty("C2M-URL-" + languageCodes[FixedMath.language]);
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

                // Value 6 opens screen 8 (the text page menu) and value 7 the exit confirm 13.
                addItem(4, 6, getText(0x1F),
                        null, 0x0008, this.bodyFont);
                addItem(4, 7, getText(0x20),
                        null, 0x000D, this.bodyFont);

                scr = build();
                // shownRider takes seasonCardRider only after the screen is built.
                this.shownRider = this.seasonCardRider;
                return scr;
            }

            case 5: {
                // Options: 0 languages (14), 1 music with its text from soundDisabled, 2 with its
                // state text from hasFlag(1), 4 hints, 5 reset (42).
                addItem(5, 1, getText(0x22),
                        -2, 0x0004, this.softKeyLeft, this.backLabel, this.bodyFont);
                addItem(5, 0, getText(0x15),
                        null, 0x000E, this.bodyFont);
                {
                    char[] musicLbl = (this.soundDisabled) ? getText(65918)
                                                      : getText(65916);
                    addItem(5, 1, musicLbl, null, -1, this.bodyFont);
                }
                {
                    char[] sfxLbl = getText(0x2E);
                    // The state text follows hasFlag(1) at build time. A rebuild is needed to
                    // show a change.
                    char[] sfxState = hasFlag(1) ? getText(0x2C) : getText(0x2D);
                    addItem(5, 2,
                            sfxLbl, new char[][]{ sfxState }, -1,
                            this.bodyFont);
                }
                {
                    char[] screenLbl;
                    // The screen option text follows hintsShown at build time.
                    if (this.hintsShown) {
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
                // Confirm pages 7, 13 and 15 share one form: a kind 16 yes/no header going back to
                // 4 and one text item.
                addItem(7, 0x10, null, -1, 0x0004,
                        this.yesLabel, this.noLabel, this.bodyFont);
                addItem(7, 0, getText(14),
                        null, -1, this.smallFont);
                return build();

            case 8:
                return buildMenu(screenState, 0x0004);

            case 9:
            case 0xA:
                return buildMenu(screenState, 0x0008);

            case 0xB:
                return buildInfoScreen(screenState, 0x0008);

            case 0xC: {
                // Details come from the MIDlet's own properties, with placeholder text when a
                // property is missing.
                String appName = GameMidlet.instance.getAppProperty("MIDlet-Name");
                if (appName == null) appName = "??";
                String appVer = GameMidlet.instance.getAppProperty("MIDlet-Version");
                if (appVer == null) appVer = "?.?.?";
                String appVendor = GameMidlet.instance.getAppProperty("MIDlet-Vendor");
                if (appVendor == null) appVendor = "??";
                char[][] infoArgs = new char[][] {
                    appName.toCharArray(),
                    appVer.toCharArray(),
                    appVendor.toCharArray()
                };
                // Built as page 12 with kind 9, back going to 8.
                return buildTextMenu(
                        12, 9, 8, 65860, infoArgs,
                        getText(0x21));
            }

            case 0xD:
                addItem(0xD, 0x10, null, -1, 0x0004,
                        this.yesLabel, this.noLabel, this.bodyFont);
                addItem(0xD, 0, getText(0x12),
                        null, -1, this.smallFont);
                return build();

            case 0xE: {
                addItem(0xE, 1, getText(0x15),
                        -2, 0x0005, this.softKeyLeft, this.backLabel, this.bodyFont);
                // Same six language rows as state 0, under id 0xE.
                for (int i = 0; i <= 5; i++) {
                    addItem(0xE, i, FixedMath.languageNames[i], null, -1, this.bodyFont);
                }
                return build();
            }

            case 0xF:
                addItem(0xF, 0x10, null, -1, 0x0004,
                        this.yesLabel, this.noLabel, this.bodyFont);
                addItem(0xF, 0, getText(65863),
                        null, -1, this.smallFont);
                return build();

            case 18:
            case 19: {
                // The card and its picture show the rider chosen with left/right.
                this.shownRider = this.itemIndex = this.riderIndex;
                boolean isFirst = (screenState == 18);
                char[] label = isFirst
                        ? getText(65865)
                        : getText(63);
                addItem(screenState, 0x0B,
                        label,
                        isFirst ? -2 : -3,
                        -1,
                        isFirst ? this.softKeyLeft : null, this.backLabel, this.bodyFont);
                addItem(18, 0,
                        getText(97 + this.shownRider),
                        null, -1, this.bodyFont, false);
                this.tierFlag = false;
                addItem(screenState, 1,
                        getText(139 + this.shownRider),
                        null, -1, this.baseFont, false);

                char[][] riderArgs = new char[1][];
                int rider = this.shownRider;
                // Text id is the base plus the rider's column 1 value; for example, 2 gives 65871.
                riderArgs[0] = getText(65869 + lookupKernel(rider, 1));
                addItem(screenState, 2,
                        getText(65892),
                        riderArgs, -1, this.titleFont, false);
                riderArgs[0] = getText(65883 + lookupKernel(rider, 2));
                addItem(screenState, 3,
                        getText(65893),
                        riderArgs, -1, this.titleFont, false);
                // Column 4 is shown as a plain number.
                riderArgs[0] = Integer.toString(lookupKernel(rider, 4)).toCharArray();
                addItem(screenState, 4,
                        getText(65895),
                        riderArgs, -1, this.titleFont, false);
                scr = build();
                // Only item 0, the rider, takes the selection.
                scr.select(0);
                scr.setRange(0, 1);
                return scr;
            }

            case 17: {
                // Page 17 opens when saving the settings fails in dispatchCommand case 1; FIRE on
                // it goes to the title page 3.
                addItem(17, 2,
                        null,
                        -2, -3, this.selectLabel, this.backLabel, this.bodyFont);
                addItem(17, 0, getText(0x11),
                        null, -1, this.smallFont);
                return build();
            }

            case 20: {
                // The season card names the season's rider and circuit.
                this.seasonCardRider = this.seasonRider;
                this.seasonCardCircuit = this.seasonCircuit;
                // The standings pack is loaded again on every build of the card.
                super.standingsPack = FixedMath.load("/standings.uspac", "/standings.png");
                char[][] perfArgs = new char[2][];
                addItem(20, 0x11,
                        getText(65868), -2, 0x0004,
                        this.selectLabel, this.backLabel, this.bodyFont);
                {
                    addItem(20, 0,
                            getNameChars(this.seasonCardRider),
                            null, -1, this.smallFont);
                    // Arguments are seasonCardCircuit and the fixed total 18.
                    perfArgs[0] = Integer.toString(this.seasonCardCircuit).toCharArray();
                    perfArgs[1] = Integer.toString(18).toCharArray();
                    addItem(20, 1,
                            getText(65903),
                            perfArgs, -1, this.smallFont);
                    // Same title rule as screen 21/22: 0x43 plus the trackData entry.
                    perfArgs[0] = getText(0x43 + (this.seasonCardCircuit < trackData.length ? trackData[this.seasonCardCircuit] : 0));
                    addItem(20, 2,
                            getText(65904),
                            perfArgs, -1, this.smallFont);
                    // Championship place, shown 1-based.
                    perfArgs[0] = Integer.toString(this.getRank() + 1).toCharArray();
                    addItem(20, 3,
                            getText(65906),
                            perfArgs, -1, this.smallFont);
                }
                scr = build();
                scr.select(0);
                scr.setRange(0, 1);
                return scr;
            }

            case 21:
            case 22: {
                // Only state 22 copies the current selection. State 21 shows whatever
                // circuitSelection already holds.
                if (screenState == 22) {
                    this.circuitSelection = this.seasonCardCircuit;
                }
                // In demo mode the start key is hidden on any circuit but the current round's.
                boolean showDisp = this.demoMode
                        && (this.circuitSelection != currentIndex());

                // The title text depends on hasBonus.
                char[] dispName = getText(this.hasBonus ? 65867 : 65866);
                addItem(screenState, 0xB,
                        dispName,
                        showDisp ? -1 : -2,
                        -1,
                        showDisp ? null : this.softKeyLeft, this.backLabel, this.bodyFont);

                int statIdx = 0;
                // surfMeta is the circuit's trackData entry; unpack reads its stats 0 and 1 below.
                short surfMeta = this.circuitSelection < trackData.length ? trackData[this.circuitSelection] : 0;
                addItem(screenState, 0,
                        getText(0x43 + surfMeta),
                        null, -1, this.bodyFont, false);

                char[][] perfArgs = new char[2][];

                if (this.hasBonus) {
                    statIdx++;
                    this.dropRows();
                    // dropRows() runs first so currentPage is current. The page is shown 1-based
                    // out of 10.
                    perfArgs[0] = Integer.toString(currentPage + 1).toCharArray();
                    perfArgs[1] = Integer.toString(10).toCharArray();
                    addItem(screenState, 1,
                            getText(65902),
                            perfArgs, -1, this.smallFont, false);
                }

                // Record time as m:ss.cc, for example 83456 ms shows 1:23.45; narrow screens use a
                // shorter label.
                perfArgs[0] = formatTime(this.trackRecords[this.circuitSelection], this.formatMode, false);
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
                    // Bonus time: eventBase, or the record time when eventBase is 0.
                    int bonus = this.eventBase[this.circuitSelection] != 0
                            ? this.eventBase[this.circuitSelection]
                            : (this.trackRecords[this.circuitSelection] * 100 / 100);
                    perfArgs[0] = formatTime(bonus, this.formatMode, false);
                    addItem(screenState, statIdx + 1,
                            getText(65901),
                            perfArgs, -1, this.smallFont, false);
                    statIdx++;
                }

                if (statIdx < 2) {
                    perfArgs[0] = Integer.toString(unpack(
                            surfMeta, 0)).toCharArray();
                    addItem(screenState, statIdx + 1,
                            getText(65898),
                            perfArgs, -1, this.smallFont, false);
                    statIdx++;
                }

                if (statIdx < 2 && this.screenWidth > 128) {
                    perfArgs[0] = Integer.toString(unpack(
                            surfMeta, 1)).toCharArray();
                    addItem(screenState, statIdx + 1,
                            getText(65899),
                            perfArgs, -1, this.smallFont, false);
                    statIdx++;
                }

                // The last two items carry values statIdx + 1 and statIdx + 2. On this class's
                // 240-pixel width statIdx always ends at 2 (with or without the bonus line), so
                // they are 3 and 4, the values handleInput's cases 21 and 22 expect.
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
                scr.select(statIdx + 1);
                // The range end is exclusive, so exactly the two action items take the selection.
                scr.setRange(statIdx + 1, statIdx + 2 + 1);
                return scr;
            }

            case 0x17: {
                // Award menu: 0 awards (24), 1 ranks (25), 2 career stats (27).
                addItem(0x17, 1,
                        getText(0xF8),
                        -2, 0x0004, this.softKeyLeft, this.backLabel, this.bodyFont);
                addItem(0x17, 0,
                        getText(0xF8),
                        null, 0x0018, this.bodyFont, false);
                addItem(0x17, 1,
                        getText(0xF5),
                        null, 0x0019, this.bodyFont);
                addItem(0x17, 2,
                        getText(65911),
                        null, 0x001B, this.bodyFont);
                // Opening the award menu starts the award browser at award 0.
                this.achievementIndex = 0;
                scr = build();
                return scr;
            }

            case 0x18:
                this.dirty = false;
                addItem(0x18, 0xB,
                        getText(0xF8),
                        -2, -1, null, this.backLabel, this.bodyFont);
                // Title and description text ids follow achievementIndex: 0x113 + i and 0x101 + i.
                addItem(0x18, 0,
                        getText(0x113 + this.achievementIndex),
                        this.achievementArgs(this.achievementIndex, false), -1, this.bodyFont, false);
                addItem(0x18, 1,
                        getText(0x101 + this.achievementIndex),
                        this.achievementArgs(this.achievementIndex, true), -1, this.smallFont, false);
                if (this.achievements == null) {
                    // The award pictures load once and are kept.
                    this.achievements = FixedMath.load(
                            "/HudElements.uspac", "/achievements.png");
                }
                this.drawPageFrame(null, null, this.bounds, true, false);
                {
                    // Wrap width is the area width less a scale(5) margin on each side. A further
                    // 2 * scale(4) comes off in the formatText call.
                    int descW = this.bounds[2] - 2 * scale(5);
                    int lineH = this.smallFont.getHeight() + 1;
                    int maxH = 0;
                    // Covers all 0x12 (18) descriptions, ids 0x101 to 0x112, so the height does
                    // not change as achievementIndex moves.
                    for (int i = 0; i < 0x12; i++) {
                        char[] txt = getText(0x101 + i);
                        int rowsCount = formatText(this.smallFont, txt,
                                descW - 2 * scale(4), this.achievementArgs(i, true)).length;
                        int h = rowsCount * lineH;
                        if (h > maxH) maxH = h;
                    }
                    this.contentHeight = maxH;
                }
                return build();

            case 0x19:
            case 0x1A: {
                this.dirty = false;
                // Page 0x19 is the rank page reached from the award menu; 0x1A is the same page
                // without a way back.
                boolean hasTarget = (screenState != 0x1A);
                char[] title;
                if (screenState == 0x1A) {
                    title = this.selectLabel;
                } else {
                    title = null;
                }
                // Only screen 0x19 gets target 0x17 and the back label. Screen 0x1A shows the
                // select label with no back label.
                addItem(screenState, 0xB, getText(0xF5),
                        -2,
                        hasTarget ? 0x17 : -1,
                        title,
                        (screenState == 0x1A) ? null : this.backLabel, this.bodyFont);
                int thresholdTextId = 0xB0 - (10 - (limits.length - this.thresholdIndex));
                // True when the level found for score is still below thresholdIndex. That
                // picks text 0xF7 over 0xF6 below.
                boolean remaining = findThresholdIndex(this.score) < this.thresholdIndex;
                addItem(screenState, 0,
                        getText(thresholdTextId),
                        null, -1, this.bodyFont, false);
                {
                    char[][] args = new char[2][];
                    args[0] = getText(thresholdTextId);
                    // Gap to the selected threshold, turned into text by string concatenation. It
                    // goes negative once score is past that threshold.
                    args[1] = ((this.thresholdIndex < limits.length ? limits[this.thresholdIndex] : 0) - this.score + "").toCharArray();
                    addItem(screenState, 1,
                            getText(remaining ? 0xF7 : 0xF6),
                            args, -1, this.smallFont, false);
                }
                this.drawPageFrame(null, null, this.bounds, true, false);
                {
                    int descW = this.bounds[2] - 2 * scale(5);
                    int lineH = this.smallFont.getHeight() + 1;
                    int maxH = 0;
                    char[] txt;
                    for (int i = 0; i < 10; i++) {
                        if (i >= limits.length) break; // hidden table read empty
                        char[][] args = new char[2][];
                        // Same id rule as thresholdTextId, by row: with 10 thresholds, i = 0 gives
                        // 0xB0 and i = 9 gives 0xA7.
                        args[0] = getText(0xB0 - (10 - (limits.length - i)));
                        args[1] = (limits[i] - this.score + "").toCharArray();
                        for (int which = 0xF6; which <= 0xF7; which++) {
                            txt = getText(which);
                            int rowsCount = formatText(this.smallFont, txt,
                                    descW - 2 * scale(4), args).length;
                            int h = rowsCount * lineH;
                            if (h > maxH) maxH = h;
                        }
                    }
                    this.contentHeight = maxH;
                }
                return build();
            }

            case 40: {
                // The season's standings: the status text picked when the season moved on, then
                // position, rider and points of each rider; FIRE goes on to the season card.
                if (this.statusId == 0) {
                    // no text picked since the start (a season continued after a restart)
                    this.statusId = selectStatusMessage(-1);
                }
                // Kind 14 rows: the status text, then one row per rider in points order.
                addItem(40, 14, getText(65868), -2, -1, this.selectLabel, null, this.bodyFont);
                addItem(40, 0, getText(this.statusId), this.messageArgs, -1, this.smallFont);
                char[][] rowArgs = new char[3][];
                // Example row for the leader: "1. name  25".
                for (int pos = 0; pos < points.length; pos++) {
                    rowArgs[0] = positionText(pos);
                    rowArgs[1] = getNameChars(riderAtPosition(pos));
                    rowArgs[2] = Integer.toString(points[riderAtPosition(pos)]).toCharArray();
                    addItem(40, pos + 1, "$0. $1  $2".toCharArray(), rowArgs, -1, this.smallFont);
                }
                return build();
            }

            case 0x1B:
                // Career stats: races, wins and podiums, each as a label line, a value line and a
                // blank line, the last without the blank.
                addItem(0x1B, 14,
                        getText(65911),
                        -1, 0x0017, null, this.backLabel, this.bodyFont);
                char[][] statArgs = new char[1][];
                addItem(screenState, 0, getText(65912), null, -1, this.smallFont);
                statArgs[0] = Integer.toString(this.raceCount).toCharArray();
                addItem(screenState, 1,
                        "$0".toCharArray(),
                        statArgs, -1, this.smallFont);
                addItem(screenState, 2, "".toCharArray(), null, -1, this.smallFont);
                addItem(screenState, 3, getText(65913), null, -1, this.smallFont);
                statArgs[0] = Integer.toString(this.winCount).toCharArray();
                addItem(screenState, 4, "$0".toCharArray(), statArgs, -1, this.smallFont);
                addItem(screenState, 5, "".toCharArray(), null, -1, this.smallFont);
                addItem(screenState, 6, getText(65914), null, -1, this.smallFont);
                statArgs[0] = Integer.toString(this.podiumCount).toCharArray();
                addItem(screenState, 7, "$0".toCharArray(), statArgs, -1, this.smallFont);
                return build();

            case 0x1C: {
                boolean showRestart = false;
                {
                    String buyStr = ((javax.microedition.midlet.MIDlet) GameMidlet.instance)
                            .getAppProperty("C2M-BuySetup");
                    if (buyStr != null) {
                        String filter = (((this.activeScreenId == 0x1D) && (this.previousScreenId != 4))
                                || (this.activeScreenId == 0x1C)) ? "exit" : "menu";
                        if (buyStr.indexOf(filter) != -1) {
                            String urlVal = ((javax.microedition.midlet.MIDlet) GameMidlet.instance)
                                    .getAppProperty("C2M-URL-" + languageCodes[FixedMath.language]);
                            if (urlVal != null && urlVal.length() != 0) {
                                showRestart = true;
                            }
                        }
                    }
                }

                // The header targets differ only by whether the buy entry is offered.
                if (showRestart) {
                    addItem(0x1C, 5, null,
                            -1, -1, this.yesLabel, this.noLabel, this.bodyFont);
                } else {
                    addItem(0x1C, 5, null,
                            -3, -3, this.yesLabel, this.noLabel, this.bodyFont);
                }
                {
                    String url = null;

                    boolean showBuyUrl = false;
                    {
                        String buyStr = ((javax.microedition.midlet.MIDlet) GameMidlet.instance)
                                .getAppProperty("C2M-BuySetup");
                        if (buyStr != null) {
                            String filter = (((this.activeScreenId == 0x1D) && (this.previousScreenId != 4))
                                    || (this.activeScreenId == 0x1C)) ? "exit" : "menu";
                            if (buyStr.indexOf(filter) != -1) {
                                url = ((javax.microedition.midlet.MIDlet) GameMidlet.instance)
                                        .getAppProperty("C2M-URL-" + languageCodes[FixedMath.language]);
                                if (url != null && url.length() != 0) {
                                    showBuyUrl = true;
                                }
                            }
                        }
                    }

                    if (showBuyUrl) {
                        addItem(0x1C, 0,
                                new char[0], null, -1, this.baseFont);
                    }
                }
                scr = build();
                // Before ready is set, the prompt blinks, and after 5000 ms setMode runs
                // handleCommand(28), which exits.
                if (!this.ready) {
                    scr.setDelay(600);
                    scr.setDuration(5000);
                }
                return scr;
            }

            case 42:
                // Reset confirm; yes runs dispatchCommand case 42.
                addItem(42, 0x10,
                        getText(0x13), -1, -1,
                        this.yesLabel, this.noLabel,
                        this.bodyFont);
                addItem(5, 0,
                        getText(0x14),
                        null, -1, this.smallFont);
                return build();

            default:
                return null;
        }
    }

    // Draws the left and right soft-key labels: as an icon from the icon set
    // when the label is one of the known key texts, otherwise as text.
    public final void drawSoftKeys(Graphics g, char[] left, char[] right) {
        // Text keys sit one font height above the bottom edge, one pixel higher in the race.
        int fontHeight = this.baseFont.getHeight();
        int ySoftKey = screenHeight - fontHeight;

        if (peekState() == 5) {
            ySoftKey--;
        }

        if (left != null) {
            int leftIcon = -1;
            // Icon frames: 0 for select, yes and the left key, 1 no, 2 back, 3 delete; a later
            // match wins.
            if (left == this.selectLabel || left == this.yesLabel || left == this.softKeyLeft) {
                leftIcon = 0;
            }
            if (left == this.backLabel) {
                leftIcon = 2;
            }
            if (left == this.noLabel) {
                leftIcon = 1;
            }
            if (left == this.deleteLabel) {
                leftIcon = 3;
            }
            if (leftIcon >= 0 && this.iconSet != null) {
                FixedMath assets = this.iconSet;
                assets.getFrameRect(leftIcon, frameBounds);
                // Icons are drawn from the bottom corner; the frame's own offsets place them
                // inside the screen.
                assets.drawFrame(g, leftIcon, -1, 0, screenHeight);
            } else {
                this.baseFont.stringWidth(left);
                // Anchor 17 is TOP | HCENTER, so the text centres half a font height in from the
                // edge.
                this.baseFont.drawText(g, left, fontHeight / 2, ySoftKey, 17);
            }
        }
        if (right != null) {
            int rightIcon = -1;
            if (right == this.selectLabel || right == this.yesLabel || right == this.softKeyLeft) {
                rightIcon = 0;
            }
            if (right == this.backLabel) {
                rightIcon = 2;
            }
            if (right == this.noLabel) {
                rightIcon = 1;
            }
            if (right == this.deleteLabel) {
                rightIcon = 3;
            }
            if (rightIcon >= 0 && this.iconSet != null) {
                FixedMath assets = this.iconSet;
                assets.getFrameRect(rightIcon, frameBounds);
                assets.drawFrame(g, rightIcon, -1, screenWidth, screenHeight);
                return;
            }
            this.baseFont.stringWidth(right);
            this.baseFont.drawText(g, right, screenWidth - (fontHeight / 2), ySoftKey, 17);
        }
    }

    // Draws the menu background: the logo, the title banner, the framed body
    // text (with scroll markers when it does not fit) and, when enabled, the
    // key prompt at the bottom.
    protected final void drawMenuBackground(Graphics g, boolean alternate) {
        FixedMath logo = super.logoSprites;
        // Colours are ARGB ints. The top three quarters get one colour and the bottom quarter
        // another, with a gradient over the first half of the bottom quarter: 240, 80 and 40
        // pixels on a 320-pixel screen.
        g.setColor(-11645362);
        g.fillRect(0, 0, screenWidth, screenHeight - (screenHeight >> 2));
        g.setColor(-5921371);
        g.fillRect(0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 2);
        drawGradient(g, 0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 3, -11645362, -5921371, true);

        logo.getFrameRect(0, frameBounds);

        // The logo is centred horizontally, below a small-font gap and two body-font lines.
        int logoX = (screenWidth - frameBounds[2]) >> 1;
        int logoGap = this.smallFont.getHeight();
        int logoY = logoGap + (this.bodyFont.getHeight() << 1);
        logo.drawFrame(g, 0, -1, logoX, logoY);

        char[][] formattedText = null;
        if (!alternate) {
            // Title text 65920 normally and 65919 for the alternate background; one of them has to
            // exist for the line count below.
            if (getText(65920) != null) {
                char[] titleText = getText(65920);
                formattedText = wrapText(titleText, null, this.bodyFont);
            }
        } else if (getText(65919) != null) {
            char[] titleText = getText(65919);
            formattedText = wrapText(titleText, null, this.bodyFont);
        }

        int numLines = formattedText.length;
        int twoLines = (this.bodyFont.getHeight() << 1);
        int quarterLine = this.bodyFont.getHeight() >> 2;
        int y = twoLines - quarterLine;

        int maxWidth = 0;
        for (int i = 0; i < numLines; i++) {
            maxWidth = Math.max(maxWidth, this.bodyFont.stringWidth(formattedText[i]));
        }

        // The title box is the widest line plus 3 scaled units on each side.
        int boxW = maxWidth + 2 * scaleX(3);
        int x = (screenWidth - boxW) / 2;

        // Title lines are stacked upward so they end at the banner bottom.
        int titleY = (y - (this.bodyFont.getHeight() * numLines));

        int stripHeight = this.bodyFont.getHeight() / 6;

        g.setColor(-1710619);
        g.fillRect(0, y, screenWidth, stripHeight);

        g.setColor(-4849360);
        g.fillRect((screenWidth - boxW) >> 1, y, boxW, stripHeight);

        g.setColor(-16186363);
        g.fillRect(0, 0, screenWidth, y);
        g.fillRect(0, y + stripHeight, screenWidth, 1);
        g.setColor(-15000805);
        g.fillRect(0, 0, screenWidth, y / 3);

        drawLines(g, this.bodyFont, formattedText, x, titleY, boxW, 0, numLines, true, false, 0, true);

        char[] menuItemTitle;
        if (!alternate) {
            menuItemTitle = getText(super.bodyTextId);
        } else {
            menuItemTitle = getText(super.altBodyTextId);
        }

        char[][] wrappedMenuItems = formatText(menuItemTitle, this.messageArgs, 0, 0, 0, this.baseFont, false);

        int lineHeight = this.baseFont.getHeight();
        int markerWidth = measureMarker(this.baseFont);
        int markerHeight = this.baseFont.getHeight();
        int marginPadding = scaleY(2);

        // The body panel starts just below the logo and takes at most a third of the screen unless
        // the text needs more, but never reaches into the room kept for the prompt.
        int bodyTop = logoY + frameBounds[3] + marginPadding;
        int maxMenuHeight = screenHeight / 3;
        int smallHeight = this.smallFont.getHeight();
        int softKeyReserve = 2 * (marginPadding + 1 + smallHeight);
        int menuTextHeight = screenHeight - bodyTop - softKeyReserve;
        int bodyHeight = Math.min(maxMenuHeight, menuTextHeight);

        int totalMenuHeight = wrappedMenuItems.length * lineHeight;

        if (totalMenuHeight > bodyHeight) {
            bodyHeight = Math.min(totalMenuHeight, screenHeight - bodyTop - softKeyReserve);
        }

        drawPanel(g, 0, bodyTop - marginPadding, screenWidth, bodyHeight + (marginPadding << 1));

        // Scroll rows are added only once; scrollInitialized has to be cleared for new text.
        if (!super.scrollInitialized) {
            int lineCount = wrappedMenuItems.length;
            addRows(bodyHeight - 2 * this.baseFont.getHeight(), lineCount, lineHeight, 0, false);
            super.scrollInitialized = true;
        }

        if (totalMenuHeight > bodyHeight) {
            int viewportY = bodyTop;
            int viewportH = bodyHeight;

            int[] viewportRect = {0, viewportY, screenWidth, viewportH};

            int indY = viewportRect[1] + viewportRect[3] - markerHeight;

            // For example, with bodyHeight = 100 and 16-pixel lines, (100 - 32) / 16 = 4 lines per page.
            int linesPerPage = (bodyHeight - 2 * this.baseFont.getHeight()) / lineHeight;

            // A measuring pass with null Graphics gives the height used to centre the visible
            // lines.
            int textHeight = drawText(null, this.baseFont, wrappedMenuItems, viewportRect[0], 0, viewportRect[2], getFirstVisibleLine(), linesPerPage, true, false);
            int textY = viewportRect[1] + (viewportRect[3] - textHeight) / 2;
            drawText(g, this.baseFont, wrappedMenuItems, viewportRect[0], textY, viewportRect[2], getFirstVisibleLine(), linesPerPage, true, false);

            int arrowX = FixedMath.centerX(viewportRect) - (markerWidth / 2);

            if (!atScrollTop()) {
                this.baseFont.drawText(g, this.topMarker, arrowX, viewportY, 20);
            }
            if (!atScrollBottom()) {
                if (totalMenuHeight > bodyHeight) {
                    this.baseFont.drawText(g, this.bottomMarker, arrowX, indY, 20);
                }
            }
        } else {
            // Text that fits is centred vertically. For example, with bodyHeight = 100 and 48 pixels of
            // text, it starts 26 below the area top.
            int fitTextY = bodyTop + (bodyHeight - totalMenuHeight) / 2;
            drawText(g, this.baseFont, wrappedMenuItems, 0, fitTextY, screenWidth, 0, wrappedMenuItems.length, true, false);
        }

        // The key prompt sits on a tiled backing: frame 15 on the left, frame 13 tiles across the
        // text, frame 16 on the right.
        if (super.showPrompt) {
            int promptTextId = 13;
            char[] promptText = getText(promptTextId);
            char[][] helpLines = formatText(promptText, null, 0, 0, 0, this.smallFont, false);
            int smallFontHeight = this.smallFont.getHeight();
            int helpHeight = helpLines.length * (1 + smallFontHeight);
            super.promptY = screenHeight - helpHeight - this.smallFont.getHeight();

            FixedMath assets = this.iconSet;
            if (assets != null) {
                int iconW = assets.getFrameRect(13, null)[2];
                int tileOffsetY = (assets.getFrameRect(13, null)[3] - helpHeight) >> 1;
                int dotW = assets.getFrameRect(15, null)[2];

                int textWidth = this.smallFont.charsWidth(helpLines[0], 0, helpLines[0].length);
                int tileY = super.promptY - tileOffsetY;
                int startX = ((screenWidth - textWidth) >> 1) - dotW;
                int currX = startX + dotW;

                assets.drawFrame(g, 15, -1, startX, tileY);

                int textRight = (screenWidth + textWidth) >> 1;
                // Tiles start after the left cap and the do-while always draws one. Example:
                // 100-pixel text and 30-pixel tiles draw at 0, 30 and 60 from the text start, then
                // a last tile ends flush with the text's right edge.
                do {
                    assets.drawFrame(g, 13, -1, currX, tileY);
                    currX += iconW;
                } while (currX < textRight - iconW);

                // Fill the remaining gap with a tile aligned to the text's right edge
                if (currX < textRight) {
                    assets.drawFrame(g, 13, -1, textRight - iconW, tileY);
                }

                assets.drawFrame(g, 16, -1, (screenWidth + textWidth) >> 1, tileY);
            }
            drawText(g, this.smallFont, helpLines, 0, super.promptY, screenWidth, 0, pageSize(), true, false);
        }
    }

    // Paints the screen for the current state: the splash and menu screens with
    // a progress bar or key prompt, the level intro and the controls page with
    // rotating tips; the remaining states paint the scene and/or the overlay.
    public final void paintScreen(Graphics graphics) {
        int state = this.peekState();

        switch (state) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 11:
                // Loading screens use the menu background; state 1 shows white behind the intro
                // picture.
                if (state != 1) {
                    graphics.setColor(-11645362);
                    graphics.fillRect(0, 0, screenWidth, screenHeight - (screenHeight >> 2));
                    graphics.setColor(-5921371);
                    graphics.fillRect(0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 2);
                    drawGradient(graphics, 0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 3, -11645362, -5921371, true);
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }

                if (state == 1) {
                    graphics.drawImage(this.introImage, screenWidth / 2, screenHeight / 2, 3);
                }

                if (state != 1 && state != 6) {
                    boolean isMainMenu = state != 6;
                    this.drawPageFrame(graphics, null, null, isMainMenu, false);
                }

                // Bar height is 4% of the screen less 1, at least 5 (11 on 320 pixels); the bar
                // ends at 89% of the height, starts 15% in and is 70% wide less 1, 167 pixels on
                // 240.
                int scaledHeight = screenHeight << 2;
                int barHeight = scaledHeight / 100 - 1;
                if (barHeight < 5) {
                    barHeight = 5;
                }

                int barBottom = screenHeight * 89 / 100;
                int barY = barBottom - barHeight;
                int barX = screenWidth * 15 / 100;
                int barWidth = screenWidth * 70 / 100 - 1;
                int fillWidth = barWidth - 1 - 2;
                int fillX = barX + 1 + 1;
                int fillHeight = barHeight - 1 - 2;
                int fillY = barY + 1 + 1;
                // The prompt positions itself from the bar's inner top.
                super.promptY = fillY;
                // Progress in 1/4096 units; -4096 means no progress bar
                int progress = this.loadProgress();
                if (progress != -4096 && !super.loadComplete) {
                    if (state == 1) {
                        graphics.setColor(16735488);
                    } else {
                        graphics.setColor(16777215);
                    }

                    graphics.drawRect(barX, barY, barWidth, barHeight);
                    if (state == 1) {
                        graphics.setColor(16735488);
                    } else {
                        graphics.setColor(7763574);
                    }

                    // Fill width scales with progress / 4096; for example 2048 fills 82 of the
                    // 164-pixel inner width.
                    graphics.fillRect(fillX, fillY, fillWidth * progress >> 12, fillHeight);
                    if (state != 1) {
                        char[] loadingText = getText(36);
                        graphics.setColor(0);
                        // Anchor 33 is HCENTER | BOTTOM, so the text ends scaleY(2) above the
                        // bar.
                        this.titleFont.drawText(graphics, loadingText, screenWidth / 2, barY - scaleY(2), 33);
                    }
                } else if (super.showPrompt) {
                    char[][] promptLines = formatText(getText(13), null, 0, 0, 0, this.smallFont, false);
                    int smallFontHeight = this.smallFont.getHeight();
                    int totalHeight = promptLines.length * (1 + smallFontHeight);
                    super.promptY = screenHeight - totalHeight - this.smallFont.getHeight();

                    FixedMath assets = this.iconSet;
                    if (assets != null) {
                        int iconW = assets.getFrameRect(13, null)[2];
                        int tileOffsetY = (assets.getFrameRect(13, null)[3] - totalHeight) >> 1;
                        int dotW = assets.getFrameRect(15, null)[2];

                        int textWidth = this.smallFont.charsWidth(promptLines[0], 0, promptLines[0].length);
                        int tileY = super.promptY - tileOffsetY;
                        int startX = ((screenWidth - textWidth) >> 1) - dotW;
                        int currX = startX + dotW;

                        assets.drawFrame(graphics, 15, -1, startX, tileY);

                        int textRight = (screenWidth + textWidth) >> 1;
                        do {
                            assets.drawFrame(graphics, 13, -1, currX, tileY);
                            currX += iconW;
                        } while (currX < textRight - dotW);

                        // Fill the remaining gap with a tile aligned to the text's right edge
                        if (currX < textRight) {
                            assets.drawFrame(graphics, 13, -1, textRight - iconW, tileY);
                        }

                        assets.drawFrame(graphics, 16, -1, (screenWidth + textWidth) >> 1, tileY);
                    }
                    drawText(graphics, this.smallFont, promptLines, 0, super.promptY, screenWidth, 0, pageSize(), true, false);
                }

                // States other than 6 stop here; state 6 shows the controls and tips while
                // loading, and the level intro once loading is done.
                if (!super.loadComplete || state != 6) {
                    if (state == 6) {
                        FixedMath assets = super.keyIcons;
                        assets.getFrameRect(9, frameBounds);
                        assets.getFrameRect(5, iconBounds);

                        int hGap = scaleX(3);
                        int vGap = scaleY(3);

                        int labelWidth = this.titleFont.stringWidth(getText(253));
                        int labelHeight = this.titleFont.getHeight();

                        int entryWidth = iconBounds[2] + labelWidth + hGap;
                        // Two entries share the width with three equal gaps.
                        int columnGap = (screenWidth - (entryWidth << 1)) / 3;
                        int secondEntryX = columnGap + iconBounds[2] + labelWidth + columnGap + hGap;

                        int topRowY = screenWidth / 11;
                        int entryX = (screenWidth - entryWidth) / 2;

                        assets.drawFrame(graphics, 5, -1, columnGap, topRowY);

                        int firstLabelId = 255;
                        char[] firstLabel = getText(firstLabelId);
                        this.smallFont.drawText(graphics, firstLabel, columnGap + iconBounds[2] + hGap, topRowY, 20);

                        assets.drawFrame(graphics, 7, -1, secondEntryX, topRowY);

                        int secondLabelId = 256;
                        char[] secondLabel = getText(secondLabelId);
                        int secondLabelX = secondEntryX + iconBounds[2] + hGap;
                        this.smallFont.drawText(graphics, secondLabel, secondLabelX, topRowY, 20);

                        int rowY = topRowY + labelHeight + vGap;
                        int tipsTop = rowY + labelHeight;
                        assets.drawFrame(graphics, 8, -1, entryX, rowY);

                        int thirdLabelX = entryX + iconBounds[2] + hGap;
                        this.smallFont.drawText(graphics, getText(253), thirdLabelX, rowY, 20);

                        // Advance to the next of the 22 tips once enough time has accumulated
                        this.tipTimer += this.elapsedTime();
                        // Entering state 6 sets tipTimer to 15000, so the first draw moves
                        // straight to the next tip.
                        if (this.tipTimer >= 15000) {
                            // currentTip is static, so the tip position carries over between
                            // instances and cycles through 22 texts from id 191.
                            currentTip = (currentTip + 1) % 22;
                            this.tipTimer = 0;
                        }

                        char[][] tipLines = formatText(getText(191 + currentTip), null, 0, 0, 0, this.smallFont, false);
                        // Tips are centred in the space between the controls and the loading text
                        // above the bar.
                        int tipY = tipsTop + (barY - this.titleFont.getHeight() - 2 - tipsTop - tipLines.length * this.smallFont.getHeight()) / 2;
                        int tipCount = tipLines.length;
                        int tipIndex = 0;

                        do {
                            // Minus binds before the shift: (240 - 100) >> 1 = 70 for a 100-pixel
                            // line.
                            int tipX = screenWidth - this.smallFont.charsWidth(tipLines[tipIndex], 0, tipLines[tipIndex].length) >> 1;
                            graphics.setColor(0);
                            this.smallFont.drawText(graphics, tipLines[tipIndex], tipX, tipY, 20);
                            tipY += this.smallFont.getHeight();
                            ++tipIndex;
                        } while (tipIndex < tipCount && tipIndex < tipLines.length);
                    }

                    return;
                }

                // Level intro once loading is done: banner, circuit title text and the circuit's
                // sponsor frame.
                int bannerY = (this.bodyFont.getHeight() << 1) - (this.bodyFont.getHeight() >> 2);
                int stripHeight = this.bodyFont.getHeight() / 6;
                graphics.setColor(-1710619);
                graphics.fillRect(0, bannerY, screenWidth, stripHeight);
                graphics.setColor(-16186363);
                graphics.fillRect(0, 0, screenWidth, bannerY);
                graphics.fillRect(0, bannerY + stripHeight, screenWidth, 1);
                graphics.setColor(-15000805);
                graphics.fillRect(0, 0, screenWidth, bannerY / 3);
                FixedMath levelFont = this.smallFont;
                // levelIndex must be a valid index into trackData.
                int titleTextId = 65927 + (super.levelIndex < trackData.length ? trackData[super.levelIndex] : 0);
                char[] titleText = getText(titleTextId);
                char[][] titleLines = formatText(titleText, null, 0, 0, 0, levelFont, false);
                int lineHeight = levelFont.getHeight();
                int titleHeight = titleLines.length * lineHeight;
                int promptTop = screenHeight - (1 + levelFont.getHeight()) - levelFont.getHeight();
                int usedHeight = titleHeight + bannerY + (screenHeight - promptTop);
                // The sponsor frame index is levelIndex.
                int frameIndex = 0 + super.levelIndex;
                this.sponsorPack.getFrameRect(frameIndex, frameBounds);
                int frameWidth = frameBounds[2];
                int pageHeight = usedHeight + frameBounds[3];
                int gap = (screenHeight - pageHeight) / 4;
                if (gap <= 0) {
                    gap = (screenHeight - pageHeight) / 4;
                }

                int titleY = bannerY + gap;
                int pictureY = titleY + (gap + titleHeight);
                this.drawText(graphics, levelFont, titleLines, 0, titleY, screenWidth, 0, titleLines.length, true, false);
                if (frameIndex < 0) {
                    int fallbackTextId = 65945 + (super.levelIndex < trackData.length ? trackData[super.levelIndex] : 0);
                    char[] fallbackText = getText(fallbackTextId);
                    int textX = (screenWidth >> 1) - (levelFont.stringWidth(fallbackText) >> 1);
                    levelFont.drawText(graphics, fallbackText, textX, pictureY, 20);
                } else {
                    int pictureX = screenWidth - frameWidth >> 1;
                    this.sponsorPack.drawFrame(graphics, frameIndex, -1, pictureX, pictureY);
                }

                return;
            // Menu states draw the page stage, the pause menu draws the frozen track under it, and
            // the race draws only the track.
            case 3:
            case 9:
            case 10:
                paintStage(graphics);
                return;
            case 4:
                drawTrack(graphics);
                paintStage(graphics);
                return;
            case 5:
                drawTrack(graphics);
                return;
        }
    }

    /**
     * Draws the screen background and title bar and stores the content area in bounds.
     */
    protected final int[] drawPageFrame(Graphics graphics, FixedMath screenData, int[] bounds, boolean reserveHeader,
            boolean showLogo) {
        // With the menu pack loaded the layout uses its frame sizes; without it a simple margin
        // layout is returned.
        if (this.iconSet != null) {
            int margin = scaleY(8);
            FixedMath ui = this.iconSet;
            int headerHeight = 0;
            if (reserveHeader) {
                // Header room is two title-font heights.
                headerHeight = titleFont.getHeight() << 1;
            }
            int topOffset;
            // Kind 1 pages with the logo keep the taller of the header room and logo frame 8.
            if (showLogo && screenData != null && screenData.getFlags()[1] == 1) {
                topOffset = Math.max(headerHeight, ui.getFrameRect(8, null)[3]);
            } else {
                topOffset = titleFont.getHeight() << 1;
            }
            if (screenWidth == 128 && screenHeight <= 160 && showLogo) {
                topOffset += titleFont.getHeight() << 1;
            } else if (screenHeight <= 220 && screenHeight > 160 && showLogo) {
                topOffset += titleFont.getHeight();
            }
            // The soft-key bar plus 2 pixels.
            int bottomHeight = getSoftkeyBarHeight() + 2;
            int titleLineCount;
            if (screenData != null && screenData.getTitleLines() != null) {
                titleLineCount = screenData.getTitleLines().length;
            } else {
                titleLineCount = 1;
            }
            // Title bar height: two font heights less a quarter, 28 for a 16-pixel font.
            int titleBarHeight = (titleFont.getHeight() << 1) - (titleFont.getHeight() >> 2);
            int titleWidth = 0;
            if (screenData != null && screenData.getTitleLines() != null) {
                char[][] titleLines = screenData.getTitleLines();
                for (int line = 0; line < titleLines.length; line++) {
                    titleWidth = Math.max(titleWidth, titleFont.stringWidth(titleLines[line]));
                }
                titleWidth += 2 * scaleX(3);
            }
            int contentTop;
            if (topOffset == 0) {
                contentTop = margin + titleBarHeight + (titleFont.getHeight() >> 1);
            } else {
                contentTop = topOffset;
            }
            // Content runs from contentTop to the soft-key bar, less the margin.
            int contentHeight = screenHeight - contentTop - (margin + bottomHeight);
            if (topOffset != 0) {
                contentHeight = screenHeight - topOffset - (margin + bottomHeight);
                contentTop = topOffset;
            }
            // Content is scaleX(234) wide and centred.
            int contentWidth = scaleX(234);
            int contentX = (screenWidth - contentWidth) / 2;
            int titleX = (screenWidth - titleWidth) / 2;
            if (graphics != null) {
                if (getDisplayMode() != 4) {
                    graphics.setColor(-11645362);
                    graphics.fillRect(0, 0, screenWidth, screenHeight - (screenHeight >> 2));
                    graphics.setColor(-5921371);
                    graphics.fillRect(0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 2);
                    drawGradient(graphics, 0, screenHeight - (screenHeight >> 2), screenWidth,
                            screenHeight >> 3, -11645362, -5921371, true);
                } else {
                    // striped background
                    int y = 0;
                    graphics.setColor(-11645362);
                    for (; y < screenHeight; y += 2) {
                        graphics.fillRect(0, y, screenWidth, 1);
                    }
                }
                if (showLogo) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int logoY = titleFont.getHeight() << 1;
                    ui.drawFrame(graphics, 8, -1, 1, logoY);
                    ui.drawFrame(graphics, 30, -1, 0,
                            logoY + (ui.getFrameRect(8, null)[3] + (titleFont.getHeight() >> 1)));
                }
                // Title bar, drawn only when the page has title lines: a light strip across, an
                // accent strip under the title's width, the dark bar, a one-pixel line, a darker
                // top third, then the title lines stacked to end at the bar's bottom.
                if (screenData != null && screenData.getTitleLines() != null) {
                    int underlineHeight = titleFont.getHeight() / 6;
                    graphics.setColor(-1710619);
                    graphics.fillRect(0, titleBarHeight, screenWidth, underlineHeight);
                    graphics.setColor(-4849360);
                    graphics.fillRect(screenWidth - titleWidth >> 1, titleBarHeight, titleWidth, underlineHeight);
                    graphics.setColor(-16186363);
                    graphics.fillRect(0, 0, screenWidth, titleBarHeight);
                    graphics.fillRect(0, titleBarHeight + underlineHeight, screenWidth, 1);
                    graphics.setColor(-15000805);
                    graphics.fillRect(0, 0, screenWidth, titleBarHeight / 3);
                    drawLines(graphics, titleFont, screenData.getTitleLines(), titleX,
                            titleBarHeight - titleLineCount * titleFont.getHeight(), titleWidth, 0,
                            screenData.getTitleLines().length, true, false, 0, true);
                }
                // Soft keys are drawn only when the caller also wants the bounds.
                if (bounds != null) {
                    drawSoftKeys(graphics, leftSoftKeyLabel, rightSoftKeyLabel);
                }
            }
            if (bounds != null) {
                FixedMath.setBounds(bounds, contentX, contentTop, contentWidth, contentHeight);
            }
        } else {
            // Fallback layout: 8-unit side margins, content from two title heights down to one
            // title height above the soft-key bar.
            int margin = scaleX(8);
            int top = titleFont.getHeight() << 1;
            if (bounds != null) {
                FixedMath.setBounds(bounds, margin, top, screenWidth - (margin << 1),
                        screenHeight - getSoftkeyBarHeight() - top - titleFont.getHeight());
            }
            if (graphics != null) {
                if (screenData != null && screenData.getTitleLines() != null) {
                    // This bar is two heights less a half, shorter than the one in the menu-pack
                    // layout.
                    int titleBarHeight = (titleFont.getHeight() << 1) - (titleFont.getHeight() >> 1);
                    int titleLineCount;
                    if (screenData.getTitleLines() != null) {
                        titleLineCount = screenData.getTitleLines().length;
                    } else {
                        titleLineCount = 1;
                    }
                    int titleWidth = 0;
                    if (screenData.getTitleLines() != null) {
                        char[][] titleLines = screenData.getTitleLines();
                        for (int line = 0; line < titleLines.length; line++) {
                            titleWidth = Math.max(titleWidth, titleFont.stringWidth(titleLines[line]));
                        }
                        titleWidth += 2 * scaleX(3);
                    }
                    int titleX = (screenWidth - titleWidth) / 2;
                    int underlineHeight = titleFont.getHeight() / 6;
                    graphics.setColor(-1710619);
                    graphics.fillRect(0, titleBarHeight, screenWidth, underlineHeight);
                    graphics.setColor(-4849360);
                    graphics.fillRect(screenWidth - titleWidth >> 1, titleBarHeight, titleWidth, underlineHeight);
                    graphics.setColor(-16186363);
                    graphics.fillRect(0, 0, screenWidth, titleBarHeight);
                    graphics.fillRect(0, titleBarHeight + underlineHeight, screenWidth, 1);
                    graphics.setColor(-15000805);
                    graphics.fillRect(0, 0, screenWidth, titleBarHeight / 3);
                    drawLines(graphics, titleFont, screenData.getTitleLines(), titleX,
                            titleBarHeight - titleLineCount * titleFont.getHeight(), titleWidth, 0,
                            screenData.getTitleLines().length, true, false, 0, true);
                }
                drawSoftKeys(graphics, leftSoftKeyLabel, rightSoftKeyLabel);
                return bounds;
            }
        }
        return bounds;
    }

    /**
     * Lays out and draws an item page: description text, picture, icon row and optional extra lines.
     * With a null graphics only the height is measured.
     */
    private final int drawItemDetails(Graphics graphics, FixedMath item, int fixedListHeight, int[] bounds,
            int firstLine, int endLine, boolean highlight, int mode) {
        FixedMath spriteSheet = super.ridersPack;
        // Frame 21 gives the icon size, frame itemIndex the picture, and frames 0 to 17 the widest
        // thumbnail for the picture column.
        spriteSheet.getFrameRect(21, frameRect);
        int iconHeight = frameRect[3];
        int iconWidth = frameRect[2];
        spriteSheet.getFrameRect(0 + itemIndex, frameRect);
        int pictureHeight = frameRect[3];
        int pictureWidth = frameRect[2];
        int[] rect = new int[4];
        int maxThumbWidth = 0;
        for (int frame = 0; frame <= 17; frame++) {
            maxThumbWidth = Math.max(super.ridersPack.getFrameRect(frame, rect)[2], maxThumbWidth);
        }
        int padding = scaleY(11);
        int smallPadding = scaleY(5);
        int lineHeight = bodyFont.getHeight();
        int baseHeight;
        // Negative modes size the header by the picture, the others by the icon.
        if (mode < 0) {
            baseHeight = pictureHeight;
        } else {
            baseHeight = iconHeight;
        }
        int headerHeight = baseHeight + (padding << 1);
        int extraHeight;
        // Rider cards reserve a heading line and block 3's lines below the picture; other pages
        // reserve two scaled pixels.
        if (item.getFlags()[0] != 18 && item.getFlags()[0] != 19) {
            extraHeight = scaleY(2);
        } else {
            extraHeight = smallPadding + lineHeight * (1 + item.getTextBlocks()[3].length);
        }
        int reservedHeight = headerHeight + extraHeight;
        if (mode >= 0) {
            reservedHeight = Math.max(reservedHeight, pictureHeight);
        }
        int lineCount = endLine - firstLine;
        int logoHeight = iconSet.getFrameRect(8, null)[3];
        int textHeight;
        int drawOffset;
        int finalReserved;
        // Up to two passes: when text plus reserve is shorter than logo frame 8 less 8, the
        // reserve grows to fill it. Example: logo 100, text 40, reserve 30 gives 70 < 92, so the
        // reserve becomes 52 and the layout runs again.
        if (mode > -1) {
            textHeight = 0;
            drawOffset = 0;
            int attempt = 0;
            while (true) {
                finalReserved = reservedHeight;
                if (attempt >= 2) {
                    break;
                }
                textHeight = layoutPage(null, item, finalReserved, firstLine, lineCount, 0, 0, 0, fixedListHeight,
                        item.getTextBlocks()[0], bounds, highlight);
                if (textHeight + finalReserved >= logoHeight - 8) {
                    drawOffset = finalReserved;
                    break;
                }
                drawOffset = finalReserved;
                attempt++;
                reservedHeight = logoHeight - 8 - textHeight;
            }
        } else {
            // shrink until the page fits
            drawOffset = screenHeight;
            // Starts with the screen height as reserve and drops one line per pass until
            // layoutPage stops returning -1; the offset ends one line below the value that fitted.
            do {
                textHeight = layoutPage(null, item, drawOffset, firstLine, lineCount, 0, 0, 0, fixedListHeight,
                        item.getTextBlocks()[0], bounds, highlight);
                drawOffset -= lineHeight;
            } while (textHeight < 0);
            finalReserved = reservedHeight;
        }
        if (graphics != null) {
            if (mode != -1) {
                layoutPage(graphics, item, drawOffset, firstLine, lineCount, 0, 0, 0, fixedListHeight,
                        item.getTextBlocks()[0], bounds, highlight);
                // Mode -2 draws only the text layout.
                if (mode == -2) {
                    return textHeight;
                }
            }
            int margin = scaleX(8);
            int gap;
            // Gap above the picture: 8 or 10 scaled units on screens 240 high or more, 3 below.
            if (screenHeight >= 240) {
                int units;
                if (screenWidth > 300) {
                    units = 10;
                } else {
                    units = 8;
                }
                gap = scaleY(units);
            } else {
                gap = scaleY(3);
            }
            int pictureY = textHeight + gap;
            int pictureX = margin + (maxThumbWidth - pictureWidth) / 2;
            if (mode >= 0) {
                // Clips the picture to the area above the text top that layoutPage stored in
                // bounds[8].
                graphics.setClip(0, 0, screenWidth, bounds[8]);
            }
            if (activeScreenId != 18 && activeScreenId != 19 || screenHeight < 756) {
                spriteSheet.drawFrame(graphics, 0 + itemIndex, -1, pictureX, pictureY);
            } else {
                spriteSheet.drawFrame(graphics, 0 + itemIndex, -1, pictureX, pictureY - 100);
            }
            if (mode >= 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            int maxStatWidth = 0;
            int maxStatHeight = 0;
            // Widest and tallest of stat frames 30 to 49, so the row does not shift between
            // riders.
            for (int frame = 30; frame < 50; frame++) {
                spriteSheet.getFrameRect(frame, frameRect);
                maxStatHeight = Math.max(maxStatHeight, frameRect[3]);
                maxStatWidth = Math.max(maxStatWidth, frameRect[2]);
            }
            int badgeFrame = 51 + itemIndex;
            spriteSheet.getFrameRect(51, frameRect);
            int badgeWidth = frameRect[2];
            int width = screenWidth;
            int thumbSpace;
            // Screens at least tallScreenHeight high give the row the full width; this class's
            // 320-pixel height reaches the default of 320.
            if (screenHeight < FixedMath.tallScreenHeight) {
                thumbSpace = maxThumbWidth;
            } else {
                thumbSpace = 0;
            }
            // The leftover width is split into four gaps around the icon, stat and badge.
            int spacing = (width - thumbSpace - margin - iconWidth - maxStatWidth - badgeWidth) / 4;
            if (screenHeight >= FixedMath.tallScreenHeight) {
                maxThumbWidth = 0;
            }
            int rowX = maxThumbWidth + margin + spacing;
            int rowY;
            if (mode > -1) {
                rowY = textHeight + (finalReserved - iconHeight) / 2;
            } else {
                rowY = pictureY + (pictureHeight - iconHeight) / 2;
            }
            // Icon frame 21 + itemIndex % 5, stat frame 30 + itemIndex and badge frame 51 +
            // itemIndex, in one row centred on the icon height.
            spriteSheet.drawFrame(graphics, 21 + itemIndex % 5, -1, rowX, rowY);
            spriteSheet.drawFrame(graphics, badgeFrame, -1, rowX + iconWidth + (spacing << 1) + maxStatWidth,
                    rowY + (iconHeight - frameRect[3]) / 2);
            int statFrame = 30 + itemIndex;
            spriteSheet.getFrameRect(statFrame, frameRect);
            spriteSheet.drawFrame(graphics, statFrame, -1,
                    rowX + iconWidth + spacing + (maxStatWidth - frameRect[2]) / 2,
                    rowY + (iconHeight - frameRect[3]) / 2);
            if (item.getFlags()[0] == 18 || item.getFlags()[0] == 19) {
                int blockHeight = lineHeight * (1 + item.getTextBlocks()[3].length);
                // Centres that block between the picture bottom and bottomY.
                int blockTop = pictureY + pictureHeight + (bottomY - pictureY - pictureHeight - blockHeight) / 2;
                int lineY = blockTop + lineHeight;
                int headingY = blockTop;
                int line = 0;
                int textX = margin / 2;
                // Block 4's first line heads the list of block 3's lines.
                bodyFont.drawText(graphics, item.getTextBlocks()[4][0], textX, headingY, 20);
                while (line < item.getTextBlocks()[3].length) {
                    bodyFont.drawText(graphics, item.getTextBlocks()[3][line], textX, lineY, 20);
                    line++;
                    lineY += lineHeight;
                }
            }
            return textHeight;
        }
        // Measuring returns the text height plus the reserve; with mode above -1 only the text
        // height.
        if (mode > -1) {
            finalReserved = 0;
        }
        return textHeight + finalReserved;
    }

    /**
     * Splits the free height between title, text and list and draws them.
     * Returns the top of the content below the title, or -1 when it does not fit.
     */
    private int layoutPage(Graphics graphics, FixedMath item, int extraHeight, int firstLine, int lineCount,
            int firstItem, int itemCount, int fixedTextHeight, int fixedListHeight, char[][] titleLines, int[] bounds,
            boolean highlight) {
        FixedMath ui = this.iconSet;
        // area is the bounds array filled in by drawPageFrame, so bounds must not be null and
        // needs at least ten slots. Slots 4 to 7 take the title rectangle, 8 the text top and 9
        // the list top.
        int[] area = drawPageFrame(graphics, item, bounds, true, false);
        int titleBarHeight = (titleFont.getHeight() << 1) - (titleFont.getHeight() >> 2);
        int measuredTextHeight;
        // The text height comes from a measuring drawSectionText pass with smallFont labels.
        if (lineCount > 0) {
            measuredTextHeight = drawSectionText(null, 0, 0, area[2], item.getTextBlocks(), firstLine,
                    firstLine + lineCount, smallFont, bodyFont, highlight);
        } else {
            measuredTextHeight = 0;
        }
        int textHeight;
        if (fixedTextHeight > 0) {
            textHeight = fixedTextHeight;
        } else {
            textHeight = measuredTextHeight;
        }
        int computedListHeight;
        if (itemCount != 0) {
            // Each list row is a title bar plus one pixel: 5 rows of 28 need 145.
            computedListHeight = itemCount * titleBarHeight + itemCount;
        } else {
            computedListHeight = 0;
        }
        int listHeight;
        if (fixedListHeight <= 0) {
            listHeight = computedListHeight;
        } else {
            listHeight = fixedListHeight;
        }
        // Spare space is shared by weight: four base shares of scaleY(10), a text share of 20 with
        // a list or 10 without, and a list share of 10. Example with scaleY(10) = 10 and both
        // present: total 70, so each 10-share gets a seventh of the spare.
        int textWeight;
        if (itemCount != 0) {
            textWeight = 20;
        } else {
            textWeight = 10;
        }
        int baseWeight = scaleY(10) + scaleY(10) + scaleY(10) + scaleY(10);
        int textShare;
        if (textHeight == 0) {
            textShare = 0;
        } else {
            textShare = scaleY(textWeight);
        }
        int weightWithText = baseWeight + textShare;
        int listShare;
        if (listHeight == 0) {
            listShare = 0;
        } else {
            listShare = scaleY(10);
        }
        int totalWeight = weightWithText + listShare;
        int reservedHeight = titleBarHeight + extraHeight + 2;
        int separator;
        if (itemCount == 0 && lineCount == 0) {
            separator = 0;
        } else {
            separator = 1;
        }
        int freeSpace = area[3] - (reservedHeight + separator + textHeight + listHeight);
        // Up to 25 pixels of overflow are still laid out; beyond that -1 comes back so callers can
        // shrink their reserve.
        if (freeSpace >= -25) {
            // The title moves down by one share; the text top gets two more shares below the title
            // and the reserve.
            int titleY = (titleFont.getHeight() << 1) - (titleFont.getHeight() >> 2)
                    + freeSpace * scaleY(10) / totalWeight;
            int contentY = titleY + titleBarHeight + 1;
            int textY = contentY + extraHeight + 1 + freeSpace * scaleY(10) / totalWeight + 1
                    + freeSpace * scaleY(10) / totalWeight;
            // The text top and list top are handed back in bounds[8] and bounds[9].
            bounds[8] = textY;
            int afterText = textY + textHeight;
            int textGap;
            if (textHeight != 0) {
                textGap = freeSpace * scaleY(textWeight) / totalWeight;
            } else {
                textGap = 0;
            }
            int listY = afterText + textGap;
            if (screenHeight == 213 && screenWidth == 320 && activeScreenId == 20) {
                listY -= titleFont.getHeight();
            }
            bounds[9] = listY;
            int arrowFrame;
            // Title text is inset by the arrow frame's width: frame 11 while arrows show, frame 15
            // otherwise.
            if (leftArrowTimer != -21555) {
                arrowFrame = 11;
            } else {
                arrowFrame = 15;
            }
            int arrowWidth = ui.getFrameRect(arrowFrame, null)[2];
            int titleTextX = area[0] + arrowWidth + scaleX(4);
            int titleTextWidth = area[2] - (arrowWidth << 1) - 2 * scaleX(4);
            bounds[4] = area[0];
            bounds[5] = titleY;
            bounds[6] = area[2];
            bounds[7] = titleBarHeight;
            if (graphics != null) {
                // Lines are spaced one pixel apart, so n lines take n font heights plus n - 1
                // pixels, and the block is centred in the bar.
                int titleTextY = titleY
                        + (titleBarHeight - titleLines.length * titleFont.getHeight() - -(titleLines.length - 1)) / 2;
                if (activeScreenId == 24 || activeScreenId == 25 || activeScreenId == 26) {
                    titleTextY++;
                    if (titleLines.length > 1) {
                        titleTextY++;
                        if (screenWidth == 240 && screenHeight < 374) {
                            titleTextY += 3;
                        } else if (screenHeight == 128) {
                            titleTextY += 2;
                        }
                    }
                }
                if (screenWidth == 176) {
                    drawWrappedLines(graphics, bodyFont, titleLines, titleTextX - 10, titleTextY, titleTextWidth + 20, 0,
                            titleLines.length, true, false, -1);
                } else {
                    drawWrappedLines(graphics, titleFont, titleLines, titleTextX, titleTextY, titleTextWidth, 0,
                            titleLines.length, true, false, -1);
                }
                // The text panel is drawn unless a fixed text height was passed.
                if (fixedTextHeight <= 0 && lineCount > 0
                        && (screenHeight != 213 || screenWidth != 320 || activeScreenId != 20)) {
                    int inset = titleFont.getHeight() >> 2;
                    drawPanel(graphics, 0, textY - inset, screenWidth, textHeight + (inset << 1));
                    drawSectionText(graphics, area[0], textY, area[2], item.getTextBlocks(), firstLine,
                            firstLine + lineCount, bodyFont, bodyFont, highlight);
                }
                if (fixedListHeight <= 0 && itemCount > 0) {
                    // Entry 5 is the indent of the highlighted list row, read by layoutLines.
                    int[] listStyle = new int[6];
                    listStyle[0] = 0;
                    listStyle[1] = 0;
                    listStyle[5] = scaleX(25);
                    if (screenWidth <= 176) {
                        listStyle[5] = scaleX(7);
                    }
                    if (screenWidth != 128 || screenHeight != 160) {
                        listY += 2;
                    }
                    drawWrappedText(graphics, area[0], listY + 1, area[2], listHeight, item, firstItem,
                            firstItem + itemCount, listStyle, smallFont, bodyFont, false);
                }
            }
            // Paging arrows on pages that set leftArrowTimer, except kind 17.
            if (graphics != null && leftArrowTimer != -21555 && item.getFlags()[1] != 17) {
                // arrows wobble by one pixel on alternate ticks
                int wobble;
                // frameCounter parity moves the arrows one pixel in and out.
                if (frameCounter % 2 < 1) {
                    wobble = 1;
                } else {
                    wobble = 0;
                }
                int left = area[0];
                int width = area[2];
                int arrowY = titleY + titleBarHeight / 2;
                if (screenHeight != 128) {
                    if (screenHeight <= 220 && screenHeight > 128) {
                        arrowY++;
                        if (activeScreenId == 24 || activeScreenId == 25 || activeScreenId == 26) {
                            arrowY += 2;
                        }
                    }
                } else {
                    arrowY += 3;
                }
                int[] arrowRect = ui.getFrameRect(7, null);
                int leftFrame;
                // Timers above 0 show the pressed frames 5 and 4, otherwise 7 and 6.
                if (leftArrowTimer <= 0) {
                    leftFrame = 7;
                } else {
                    leftFrame = 5;
                }
                ui.drawFrame(graphics, leftFrame, -1, left + (arrowWidth - arrowRect[2]) / 2 + wobble, arrowY);
                int rightFrame;
                if (rightArrowTimer > 0) {
                    rightFrame = 4;
                } else {
                    rightFrame = 6;
                }
                ui.drawFrame(graphics, rightFrame, -1, left + width - (arrowWidth - arrowRect[2]) / 2 - wobble, arrowY);
            }
            int pageTotal;
            int pageNumber;
            // The page counter differs by item type. Type 24 counts achievementIndex out of 15, and past
            // 3 it counts three lower. Types 21 and 22 count circuitSelection out of 18, types 18 and 19
            // itemIndex out of 21, and other types show none. The number shown is one-based.
            if (item.getFlags()[0] != 24) {
                if (item.getFlags()[0] != 21 && item.getFlags()[0] != 22) {
                    if (item.getFlags()[0] != 18 && item.getFlags()[0] != 19) {
                        pageTotal = -1;
                        pageNumber = -1;
                    } else {
                        pageNumber = itemIndex;
                        pageTotal = 21;
                    }
                } else {
                    pageNumber = circuitSelection;
                    pageTotal = 18;
                }
            } else {
                int page = this.achievementIndex;
                int shift;
                if (this.achievementIndex > 3) {
                    shift = 3;
                } else {
                    shift = 0;
                }
                pageNumber = page - shift;
                pageTotal = 15;
            }
            // Counter shown as "n/total" in the middle of the soft-key bar; anchor 3 is HCENTER |
            // VCENTER.
            if (pageNumber != -1) {
                smallFont.drawText(graphics,
                        new StringBuffer().append(pageNumber + 1).append("/").append(pageTotal).toString().toCharArray(),
                        screenWidth / 2, screenHeight - getSoftkeyBarHeight() / 2, 3);
            }
            // Returns the top of the content below the title.
            return contentY;
        }
        return -1;
    }

	// ========================================================================
	// WRAPPED TEXT
	// ========================================================================

	private final int drawItemRows(Graphics g, int x, int y, int maxWidth, int panelHeight, FixedMath page, FixedMath arrowFont, FixedMath lineFont)
	{
		// Rows of a kind 14 page inside a panel, with scroll markers when they overflow; returns
		// the height used.
		int lineFontHeight = lineFont.getHeight();
	
		int availHeight = panelHeight - 2 * arrowFont.getHeight();
		int lineH = lineFontHeight + 1;
		// Overflow is judged on the full panel height, but rows are then fitted into the height
		// left after two marker lines.
		int visibleRows = panelHeight / lineH;
		int numLines = page.getItemCount();
	
		boolean canScrollUp = false;
		boolean canScrollDown = false;
	
		int resultHeight;
		int clipTop;
		int rowY;
		int clipBottom;
		if (numLines > visibleRows)
		{
			// list is longer than what can be displayed. figure out where to display
		    resultHeight = (availHeight / lineH) * lineH;
		    // Example: 150 pixels of room with 17-pixel rows hold 8 rows (136 pixels), placed 7
		    // pixels lower to centre them.
		    int top = y + arrowFont.getHeight() + ((availHeight - resultHeight) / 2);
		    // Each scrollbar occupies eight ints in scrollbars.
		    int scrollIdx = activeScrollbar << 3;
		    clipTop = top - 1;
		    // Rows start above the top by the first visible row times the row height, both held in
		    // the active scrollbar's entries.
		    rowY = top - scrollbars[scrollIdx] * scrollbars[scrollIdx + 3];
		    clipBottom = clipTop + resultHeight + 2;
	
		    // top arrow
		    if (!atScrollTop())
		    	canScrollUp = true;
		    // bottom arrow
		    if (!atScrollBottom())
		    	canScrollDown = true;
		} 
		else 
		{
			// list fits into the panel
		    resultHeight = numLines * lineH;
		    clipTop = y - 1;
		    clipBottom = clipTop + resultHeight + 2;
		    rowY = y;
		}
	
		// ************
		// DRAW
		// ************
		if (g != null)
		{
		    char[][][] lines = page.getTextBlocks();
		    // draw items
		    rows:
		    for (int r = 0; r < lines.length; r++)
		    {
		        g.setColor(0xFFFFFF);
		
		        int lineX;
		        if (page.getFlags()[1] == 14)
		        	lineX = x + scaleX(6);
		        else
		        	lineX = x;
	
		        for (int c = 0; c < page.getTextBlocks()[r].length; c++)
		        {
		        	// Only rows that start below the clip top are drawn. Rows scrolled above it
		        	// still advance rowY.
		        	if (rowY > clipTop)
		        	{
		        		// Pages 35 and 39 centre rows with values 1, 4, 7, 10 and 13, and page 27
		        		// those with 1, 4 and 7, in smallFont.
		        		if ((page.getFlags()[0] == 39 || page.getFlags()[0] == 35 )&&( page.getItemValue(r) == 1 || page.getItemValue(r) == 4 || page.getItemValue(r) == 7 || page.getItemValue(r) == 13 || page.getItemValue(r) == 10))
		        		{
		        			smallFont.drawText(g, page.getTextBlocks()[r][c], (screenWidth-smallFont.stringWidth(page.getTextBlocks()[r][c]))/2, rowY, 20);
		        		}
		        		else if ((page.getFlags()[0] == 27)&&( page.getItemValue(r) == 1 || page.getItemValue(r) == 4 || page.getItemValue(r) == 7))
		        		{
		        			smallFont.drawText(g, page.getTextBlocks()[r][c], (screenWidth-smallFont.stringWidth(page.getTextBlocks()[r][c]))/2, rowY, 20);
		        		}
		        		else
		        		{
		        			lineFont.drawText(g, page.getTextBlocks()[r][c], lineX + (lineFont.getHeight() / 2), rowY, 20);
		        		}
		        	}

		        	// Each line moves one row down; the loop ends once the next row would pass the
		        	// clip bottom.
		        	rowY += lineH;
		        	if ((rowY+lineH) > clipBottom)
		        		break rows;
		        }
		    }
	
		    g.setClip(0, 0, screenWidth, screenHeight);
	
		    // banners
		    if (canScrollUp)
		        arrowFont.drawText(g, topMarker, (x + maxWidth) / 2, y, 17);
	
		    if (canScrollDown)
		        arrowFont.drawText(g, bottomMarker, (x + maxWidth) / 2, y + panelHeight - lineFontHeight, 17);
	
		    // Overflowing pages report the whole panel height.
		    return (numLines <= visibleRows) ? resultHeight : panelHeight;
		} 
		else 
		{
			return numLines > visibleRows ? panelHeight : resultHeight;
		}
	}

	/**
	 * Draws a wrapped message into a fixed area.
	 * Shows top and bottom arrows when the text overflows.
	 * 
	 * @param g Graphics
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param page source of the lines to draw
	 * @param lineFrom first line to display
	 * @param lineTo line after the last one to display, negative for all
	 * @param recTitleBox optional box of the highlighted line
	 * @param highlightFont font of the highlighted line and the arrows
	 * @param textFont font of the other lines
	 * @param boardDown
	 */
	private void drawWrappedText(Graphics g, int x, int y, int width, int height, FixedMath page, int lineFrom, int lineTo, int[] recTitleBox, FixedMath highlightFont, FixedMath textFont, boolean boardDown)
	{
		boolean canScrollUp = false;
		boolean canScrollDown = false;
		int offset = 0;
		int markerX;
	
		if (lineTo < 0)
		    lineTo = page.getTextBlocks().length;
	
		int markerHeight = highlightFont.getHeight();
	
		int startLine = lineFrom;
		int endLine = lineTo;
		
		// A first pass with no Graphics measures all lines.
		int[] res = layoutLines(null, x, y, width, height, lineFrom, lineTo, page, recTitleBox, highlightFont, textFont, 0);
	
		int fullHeight = res[0] - y;
		int maxLines = res[1] - lineFrom;
		int visibleHeight = height - (highlightFont.getHeight() << 1);
	
		// When not all lines fit, both markers show and a start line is searched that keeps the
		// highlighted line in view near the middle.
		if (lineTo-lineFrom > maxLines)
		{
		    canScrollUp = true;
		    canScrollDown = true;
	
		    int shownBottom = 0;
	
		    int line = lineFrom;
		    offset = y + highlightFont.getHeight();
	
		    // find the first line that keeps the highlighted line visible
		    while (line < lineTo)
		    {
		        int[] fit = layoutLines(null, x, offset, width, visibleHeight, line, lineTo, page, recTitleBox, highlightFont, textFont, 0);
		        // centerDy is the highlighted line's middle relative to the area top.
		        int centerDy = (fit[2] + fit[3]) / 2 - offset;
	
		        if (fit[5] != 0)
		        {
		        	endLine = fit[1];
		        	shownBottom = fit[0];
	
		            if (centerDy >= (visibleHeight / 2))
		            {
		                if (fit[4] != 0)
		                {
		                    startLine = line;
		                    break;
		                }
	
		                startLine = line;
		            } 
		            else 
		            {
		                startLine = line;
		                break;
		            }
		        }
	
		        line++;
		    }
		    // shownBottom is an absolute bottom y, so its difference from offset is the block
		    // height. The block is centred in the visible area: a 100 px area holding an 80 px
		    // block shifts it down 10 px.
		    offset = offset + ((visibleHeight - (shownBottom - offset)) / 2);
		} 
		else 
		{
		    if (page.getFlags()[1] == 3)
		    	offset = y;
		    else if (page.getFlags()[1] == 4)
		    	offset = y;
		    else
		        offset = y + ((height - fullHeight) / 2);
		}

		// This pass draws, and the clip reset below needs a real Graphics too.
		layoutLines(g, x, offset, width, height, startLine, endLine, page, recTitleBox, highlightFont, textFont, 0);
	
		g.setClip(0, 0, screenWidth, screenHeight);
		// Markers sit at the right edge, a font height in from it.
		markerX = screenWidth-markerHeight;
	
		if (canScrollUp)
		    highlightFont.drawText(g, topMarker, markerX, y, 17);
	
		if (canScrollDown)
		    highlightFont.drawText(g, bottomMarker, markerX, y + height - markerHeight, 17);
	}

	/**
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param height maximum height, negative for no limit
	 * @param startLineIndex
	 * @param endLineIndex
	 * @param page source of the lines
	 * @param recTitleBox optional box of the highlighted line
	 * @param highlightFont font of the highlighted line
	 * @param textFont font of the other lines
	 * @param skipMask lines whose bit is set are skipped
	 * @return int[6] of...[0] := bottom y of the last fitting line, [1] := line after the last fitting line, [2] := highlighted line top, [3] := highlighted line bottom, [4] := 1 if the last line was reached, [5] := 1 if the highlighted line fits
	 */
	private int[] layoutLines(Graphics g, int x, int y, int width, int height, int startLineIndex, int endLineIndex, FixedMath page, int[] recTitleBox, FixedMath highlightFont, FixedMath textFont, int skipMask)
	{
		int[] res = new int[6];
		res[0] = y;
	
		char[][][] lines = page.getTextBlocks();
		int pad = scaleX(5);
		// Rows are at least a third of the width wide.
		int lineWidth = width / 3;
		int lineY = y;
	
		// calculate lineWidth
		if (g != null)
		{
		    // When the page kind is 1, the width is taken over all lines, so the column does not change
		    // width as the visible range scrolls.
		    int from = (page.getFlags()[1] == 1) ? 0 : startLineIndex;
		    int to = (page.getFlags()[1] == 1) ? lines.length : endLineIndex;
	
		    for (; from < to; from++)
		    {
		        for (int s = 0; s < lines[from].length; s++)
		            lineWidth = Math.max(lineWidth, textFont.stringWidth(lines[from][s]));
		    }
	
		    // Plus pad on both sides.
		    lineWidth += pad << 1;
		}

		int lineIdx = startLineIndex;
		while (lineIdx < endLineIndex)
		{
			char[][] line = lines[lineIdx];
	
	        // convert lowercase to uppercase
	        for (int m = 0; m < line.length; m++)
	        {
	            // The page's own arrays are upper-cased in place, so the item text stays upper
	            // case after the first pass.
	            for (int c = 0; c < line[m].length; c++)
	                line[m][c] = Character.toUpperCase(line[m][c]);
	        }
	
	        int newY;
	        // skip lines whose bit is set in the mask
	        if ((skipMask & (1 << lineIdx)) == 0)
	        {
	        	// Anchor 17 (TOP | HCENTER) centres the text; 24 (TOP | RIGHT) aligns it to the
	        	// row's right edge when a box is given.
	        	int anchor = (recTitleBox == null) ? 17 : 24;
	        	boolean boldLine;
	        	if (page.getFlags()[1] == 3)
	        		boldLine = (lineIdx == 1);
	        	else if (page.getFlags()[1] == 4)
	        		boldLine = (lineIdx == 3);
	        	else
	        		boldLine = (page.getFlags()[2] == lineIdx);

	        	if (boldLine)
			        res[2] = lineY;
	
	        	int indentUnits = 25;
	        	if (screenWidth <= 176)
	        		indentUnits = 7;
	        	// Highlight indent: the box's entry 5, else 25 scaled units (7 on screens 176 wide
	        	// or less).
	        	int boldIndent = (recTitleBox != null) ? recTitleBox[5] : scaleX(indentUnits);

	            FixedMath ui = iconSet;
	            
	            // Rows are right-aligned; the highlighted row reaches further left by its indent.
	            int unindentedX = screenWidth - lineWidth;
	            int indent = boldLine ? boldIndent : 0;
	            int tileHeight = ui.getFrameRect(13, tileRect)[3];
	            int rowX = unindentedX - indent;

	            int markerWidth;
	            // Main menu rows get marker 17 (18 when highlighted) with icon frame 20 + value -
	            // 1, and value 0 uses icon 2. Example: value 3 draws frame 22.
	            if (page.getFlags()[0] == 4)
	            {
	            	markerWidth = ui.getFrameRect(17, null)[2];
	            	 
	                if (g!=null)
	                {
	 	                int iconIdx = page.getItemValue(lineIdx);
	 	                if (iconIdx == 0)
	 	                	iconIdx = 2;

	 	                int markerFrame = 17;
	 	                if (boldLine)
	 	                	markerFrame++;
	 	                
	 	                ui.drawFrame(g, markerFrame, -1, rowX - markerWidth, lineY);
	 	                ui.drawFrame(g, 20 + iconIdx - 1, -1, rowX - markerWidth, lineY);
	                }
	            } 
	            else 
	            {
	            	// Other pages get marker 11, or 12 when highlighted.
	            	markerWidth = ui.getFrameRect(11, null)[2];
	            	
	                if (g!=null)
	                {
	                    int markerFrame = 11;
	                    if (boldLine)
	                        markerFrame++;

	                    ui.drawFrame(g, markerFrame, -1, rowX - markerWidth, lineY);
	                }
	            }
	            
	    		// fill the rest of the row with panel tiles
	            if (g!=null)
	            {
	            	int tileX = rowX;
	            	int step = tileRect[2];
		            // The do-while draws at least one tile even when rowX is already past
		            // the screen edge.
		            do
		            {
		            	// Tile 14 for the highlighted row, 13 otherwise.
		            	int tileFrame = (boldLine) ? 14 : 13;

		            	ui.drawFrame(g, tileFrame, -1, tileX, lineY);

		                tileX += step;
		    		} while (tileX < screenWidth);
	            }
	
	            // draw text line
	            int drawX = (recTitleBox != null) ? (rowX + pad + (boldLine ? boldIndent / 2 : 0) + (lineWidth - pad - pad)) : ((x + width) / 2);

	            // Text lines are centred vertically in the tile.
	            int textY = lineY + (tileHeight - line.length * textFont.getHeight()) / 2;
	            
	            for (int j = 0; j < line.length; j++)
	            {
	                if (boldLine) 
	        	    {
	                	if (g!=null)
	                		highlightFont.drawText(g, line[j], drawX, textY, anchor);
	        		
	        			if (recTitleBox != null)
	        			{
	        				// The box records the widest highlighted line.
	        				int textWidth = highlightFont.stringWidth(line[j]);
	        				recTitleBox[4] = Math.max(recTitleBox[4], textWidth);
	        			}
	        		
	        			textY += highlightFont.getHeight();
	        	    }
	                else 
	                {
	                	if (g!=null)
	                		textFont.drawText(g, line[j], drawX, textY, anchor);
	                	textY += textFont.getHeight();
	                }
	            }
	
	            // A row is as tall as the tile; the box adds its extra height below the
	            // highlighted row.
	            newY = lineY + tileHeight;
		    	if (boldLine)
		        {
		        	res[3] = newY;
	
		            if (recTitleBox != null)
		            {
		            	recTitleBox[2] = lineY + recTitleBox[0];
		            	recTitleBox[3] = newY;
		            	newY += recTitleBox[1];
		            }
		        }
		        // stop when the line does not fit
		        if (height >= 0 && newY > (y + height))
		            break;
	
		        res[0] = newY;
		        res[1] = lineIdx + 1;
		        
		        // One pixel between rows, none after the last requested line.
		        if (lineIdx + 1 != endLineIndex)
		            newY += 1;

		        if (boldLine)
		        	res[5] = 1;
	        }
	        else
	        {
	        	newY = lineY;
	        }
	        lineIdx++;
	        lineY = newY;
	    }
	
	    // res[4] is set only when the loop reached the page's last line.
	    if (lineIdx == lines.length)
	        res[4] = 1;
	
	    return res;
	}

	/**
	 * 
	 * @param text
	 * @param args
	 * @param kind
	 * @param pageId
	 * @param itemId
	 * @param font
	 * @param highlighted
	 * @return text split into lines
	 */
	public final char[][] formatText(char[] text, char[][] args, int kind, int pageId, int itemId, FixedMath font, boolean highlighted)
	{
		char[][] res;
		int highlightIndent = 0;
		int maxwidth = 0;
	
	    // Highlighted items wrap narrower by the highlight indent.
	    if (highlighted)
	    	highlightIndent = ((screenWidth <= 176) ? scaleX(7) : scaleX(25));
	    
		// kind 11 and 17 with itemId 0 wrap to the panel width minus one icon plus 4 px on each
		// side, doubled. A 10 px icon leaves 28 px less.
		if ((kind != 11 && kind != 17) || itemId != 0)
		{
		    if (highlighted && (kind == 1 || kind == 11))
		    {
		        // Only the rectangle matters here; contentBounds[2] after this call is taken as the
		        // available width.
		        drawPageFrame(null, null, contentBounds, false, false);

		        // leave room for the icon
		        int padding = scaleX(5);
		        int iconWidth = 0;
		        FixedMath ui = iconSet;
		        
		        // Icon frame 17 on the main menu, 15 elsewhere.
		        iconWidth = ui.getFrameRect((pageId != 4) ? 15 : 17, null)[2];

		        maxwidth = contentBounds[2] - iconWidth - padding - highlightIndent;
		        res = formatText(font, text, maxwidth, args);

		    } else if (pageId == 4 || pageId == 18 || (pageId == 19) || (pageId == 22) || (pageId == 21))
		    {
		        // The main menu and the rider and circuit cards wrap to the page frame width; only
		        // the main menu reserves header and logo.
		        drawPageFrame(null, null, contentBounds, pageId == 4, pageId == 4);
		        maxwidth = contentBounds[2] - highlightIndent - 1;
		        res = formatText(font, text, maxwidth, args);

		    } 
		    else if((pageId == 24) || (pageId == 25) || (pageId == 26))
		    {
		    	// Award and rank pages break only at line breaks.
		    	maxwidth = Integer.MAX_VALUE;
		    	res = formatText(font, text, maxwidth, args);
		    }
		    else 
		        {
			        switch (kind)
			        {
			            case 1:
			            {
			                drawPageFrame(null, null, contentBounds, true, false);
			                maxwidth = contentBounds[2] - highlightIndent - 1;
			                res = formatText(font, text, maxwidth, args);
			                break;
			            }
			            case 2:
			            case 9:
			            case 15:
			            case 17:
			            {
			                drawPageFrame(null, null, contentBounds, true, false);
			                maxwidth = contentBounds[2];
			                res = formatText(font, text, maxwidth, args);
			                break;
			            }
				        case 13:
				        {
				            // comma separated list of five entries
				            char[][] acc = new char[5][];
				            // Example: "1,ACE,2,FAST,900" gives five entries; with fewer commas
				            // the missing entries are empty.
				            String str = new String(text);
				            int start = 0;
	
				            for (int i = 0; i < 5; i++)
				            {
				                int found = str.indexOf(',', start);
	
				                if (found >= 0 )
				                    acc[i] = str.substring(start, found).toCharArray();
				                else
				                    acc[i] = str.substring(start).toCharArray();
	
				                start = found >= 0 ? found + 1 : str.length();
				            }
	
				        	return acc;
				        }
			            case 14:
			            {
			            	drawPageFrame(null, null, contentBounds, true, false);
			            	maxwidth = contentBounds[2] - 2 * scaleX(6);
			            	res = formatText(font, text, maxwidth, args);
			            	break;
			            }
			            default:
			            {
			                // Default width: the screen less two font heights.
			                maxwidth = screenWidth - (font.getHeight() << 1);
			                res = formatText(font, text, maxwidth, args);
			                break;
			            }
			        }
	
		        }
		} 
		else
		{
		    drawPageFrame(null, null, contentBounds, false, false);

		    int iconSpace = 0;
		    int pad = 4;
		    FixedMath ui = iconSet;
		    iconSpace = ui.getFrameRect(11, null)[2];

		    iconSpace =	(iconSpace + pad) << 1;
		    
		    int columnW = contentBounds[2] - iconSpace;
		    res = formatText(font, text, columnW, args);
		}
		
		return res;
	}

	/**
	 * 
	 * @param g
	 * @param page
	 * @param nPages
	 * @param offset
	 */
	private void drawPageIndicators(Graphics g, int page, int nPages, int offset)
	{
		
	// Shown only on screens taller than 160; fieldPositions has to be allocated first.
	if (screenHeight > 160)
	{
		FixedMath ui = iconSet;
		int dotWidth = ui.getFrameRect(29, null)[2];
		int gap = dotWidth >> 1;
		int windowSize = (screenWidth - (fieldPositions[0] << 1)) / (dotWidth + gap);
		int pagesPerDot = 1;

		// pagesPerDot ends as ceil(nPages / windowSize), the number of pages per dot. For example,
		// with 10 pages and a window of 4, pagesPerDot is 3, 1 + 9 / 3 = 4 dots are shown, and page
		// 7 lights dot 2.
		for (int rest = nPages - windowSize; rest > 0; rest -= windowSize)
			pagesPerDot++;

		// Counts are divided by pagesPerDot, so each dot stands for a group of pages.
		if (pagesPerDot != 1)
		{
		    nPages = 1 + (nPages - 1) / pagesPerDot;
		    page /= pagesPerDot;
		}

		// Minus binds before the shift, so the dot row is centred.
		int xCursor = screenWidth - ((nPages * dotWidth) + ((nPages - 1) * gap)) >> 1;

		for (int i = 0; i < nPages; i++)
		{
			// Frame 28 marks the current dot, 29 the others.
			if (i != page)
			    ui.drawFrame(g, 29, -1, xCursor, offset);
			else
				ui.drawFrame(g, 28, -1, xCursor, offset);
			xCursor += dotWidth + gap;
		}
	}
	}

	private final void drawBlock(Graphics g, char[][] lines, int[] rect)
	{
	    // Draws lines in rect, scrolling with markers when they are taller than the rect.
	    int lineHeight = smallFont.getHeight() + 1;
	    int height = lines.length * lineHeight;
	    int markerWidth = measureMarker(smallFont);
	    
	    int markerHeight = smallFont.getHeight();
	    
	    int arrowsX = FixedMath.centerX(rect) - (markerWidth/2);
	    int bannerY = rect[1];
	    int linesHeight = rect[3];
	    int textY = bannerY;
	    // The bottom marker sits one pixel above the rect's bottom.
	    int markerY = rect[1] + linesHeight - markerHeight-1;
	    
		// The scroll window is laid out only on the first draw. altScrollInitialized has to be
		// cleared for new content.
		if (!altScrollInitialized)
		{
		    addRows(rect[3]-markerHeight*2, lines.length, lineHeight, 0, false );
		    altScrollInitialized = true;
		}

		// if fits on panel, simply draw
		if (height <= rect[3])
		{
		    // A block that fits is drawn centred across the whole screen width from the rect's
		    // top.
		    drawText(g, smallFont, lines, 0, rect[1], screenWidth, 0, lines.length, true, false);
		} 
		else 
		{
			// needs scrolling
			int nMaxLines = (rect[3]-markerHeight*2) / lineHeight;
			// Example: a 150-pixel rect with 13-pixel markers and 14-pixel rows shows (150 - 26) /
			// 14 = 8 lines, measured first and then centred vertically.
			height = drawText(null, smallFont, lines, rect[0], 0, rect[2], getFirstVisibleLine(), nMaxLines, true, false);
			textY = rect[1] + (rect[3] - height)/2;
			drawText(g, smallFont, lines, rect[0], textY, rect[2], getFirstVisibleLine(), nMaxLines, true, false);

			if (!atScrollTop())
				smallFont.drawText(g, topMarker, arrowsX, bannerY, 20);

			if (!atScrollBottom())
				smallFont.drawText(g, bottomMarker, arrowsX, markerY, 20);
		}
	}
	
	protected final int drawLines(Graphics g, FixedMath font, char[][] lines, int x, int y, int width, int startLine, int maxLines, boolean centered, boolean highlight, int margin, boolean smallLines)
	{
		int count = 0;
	    int endLine = lines.length;
	    int dy = y;

	    int i = startLine;
	    // the start line is always processed, the limit is checked afterwards
	    while (i < lines.length)
	    {
	    	// Centred lines start half the leftover width in.
	    	int dx = centered ? (x + ((width - font.stringWidth(lines[i])) >> 1)) : x;
	    	if (g!=null)
	    	{
	    		g.setColor(0x000000);
	    		if (lines[i].length > 0)
	    		{
	    			if (highlight)
	    			{
	    				int heightMul = 1;
	    				// With highlight, a non-empty line gets a black bar, double height when
	    				// another line follows within the limit.
	    				if ((i < endLine - 1) && (count < maxLines - 1))
	    					heightMul = 2;
	    				g.fillRect(0, dy, screenWidth, font.getHeight()*heightMul);
	    			}
	    		}
	    		font.drawText(g, lines[i], dx, dy, 20);
	    	}
		    // smallLines tightens every line after the first by a third of the font: with a
		    // 15-pixel font and margin 0 the steps are 15, then 10.
		    dy += ((smallLines && (i!=startLine)) ? ((font.getHeight() + margin) - (font.getHeight() / 3)) : (font.getHeight() + margin));
		    count++;
		    i++;
		    if ((i >= endLine) || (count >= maxLines))
		    	break;
		}

		// Returns the y below the last drawn line.
		return dy;
	}

	private final int drawTable(Graphics g, String[] values, int width, int height, int selectedRow, int x, int y, int scale, FixedMath[] fonts, int[] fontAnchors, short[] percents)
	{
	    // The tallest of the column fonts sets the row height.
	    int maxFontHeight = 0;

	    //get the max height from the font, so we can draw the cursor
	    for(int i = 0; i < fonts.length ; i++)
	    {
	    	maxFontHeight= Math.max(fonts[i].getHeight(), maxFontHeight);
	    }
	    
		if ((screenWidth==128) && (screenHeight ==160)) 
			y = y - 6;

		// draw top line
		if (g!=null)
		{
			g.setColor(0xE5E5E5);
			g.drawLine(0, y, screenWidth, y);
		}

		y++;
		// six values per row
	    for (int j = 0; j * 6 < values.length; j++)
	    {
	    	if (g!=null)
	    	{
	    		// draw background
			    if (j == selectedRow)
				{
					// selected row
					g.setColor(0xE20D48);
					g.fillRect(0, y, screenWidth, maxFontHeight);
				} 
				else if (j == (values.length-1) / 6)
				{
					// The row holding the last value gets a dark fill; when the values do not fill
					// whole rows, the last full row gets a green one.
					g.setColor(0xFF1A1A1A);
					g.fillRect(0, y, screenWidth, maxFontHeight);
				}
				else if (j == values.length / 6 - 1)
				{
					g.setColor(0x009900);
					g.fillRect(0, y, screenWidth, maxFontHeight);
				}

		    	for (int i = 0; i < 6; i++)
		    	{
			    	// Column bounds are percents of scale: with scale 240, 10% is 24. Anchor bit 8
			    	// (RIGHT) moves the text to the column end, bit 1 (HCENTER) to its middle.
			    	int xCell = (percents[i] * scale) / 100;
				    int xCellEnd = (percents[i + 1] * scale) / 100;
	
		    		int alignment = fontAnchors[i];
		    		if ((alignment & 8) != 0)
		    		    xCell = xCellEnd;
		    		else if ((alignment & 1) != 0)
		    		    xCell = (xCell + xCellEnd) / 2;
	
		    		// column 4 is converted to chars, then drawn without the spare last slot
		    		if (i == 4)
		    		{
			    		char[] cellChars = new char[values[j * 6 + i].length() +1];
			    		for (int a = 0; a < values[j * 6 + i].length(); a++)
			    			cellChars[a] = values[j * 6 + i].charAt(a);
			    		fonts[i].drawChars(g, cellChars, 0, cellChars.length - 1, xCell + x, y, fontAnchors[i]);
		    		}
		    		else 
		    		{
		    			fonts[i].drawText(g, values[j * 6 + i], xCell + x, y, fontAnchors[i]);
		    		}
		    	}
	    	}
		
			y += maxFontHeight;

			// draw bottom line
			if (g!=null)
			{
				g.setColor(0xE5E5E5);
				g.drawLine(0, y, screenWidth, y);
			}

			y++;
	    }
	    
	    // Returns the y below the last row's line.
	    return y;
	}

    // ---- Race, season and audio state, and the helpers the menus use.

    /**
     * Difficulty chosen in the menus; addBonus(2) pays by it.
     */
    public static int difficulty;
    /**
     * This class lays out for a fixed 240 x 320 screen; every size test in its methods reads these
     * two fields.
     */
    private final int screenWidth = 240;
    private final int screenHeight = 320;
    /**
     * Scratch rectangles shared by the drawing methods; a value holds only until the next
     * frame-rect call that writes it.
     */
    private final int[] frameBounds = new int[4];
    private final int[] iconBounds = new int[4];
    private final int[] frameRect = new int[4];
    private final int[] textBounds = new int[4];
    private final int[] listBounds = new int[4];
    private final int[] contentBounds = new int[4];
    private final int[] tileRect = new int[4];
    /**
     * Saved and restored with the progress record.
     */
    private int bonusCount;
    private int raceTime;
    private int targetLap;
    private boolean noCollisions;
    private boolean showFps;
    private boolean debugOverlay;
    private boolean messageShown;
    /**
     * Text ids of the last status text (220 to 228) and commentary text (216 to 238); the cycling
     * code steps on from them.
     */
    private int statusId;
    private int commentId;
    /**
     * Championship position at the last lapFinished.
     */
    private int previousPosition;
    private boolean raceOver;
    private int playerCar;
    /**
     * Rounds done this season, 0 to 18; 0 is the first round.
     */
    private int seasonRound;
    private int riderIndex;
    private boolean riderLocked;
    private boolean inChampionship;
    private boolean seasonMode;
    /**
     * Circuit 0 to 17 shown on the cards or raced.
     */
    private int circuitSelection;
    private int seasonRider;
    private int seasonCircuit;
    private boolean seasonInProgress;
    private int seasonProgress;
    /**
     * Set on the season path before the circuit card, which then needs one FIRE to clear it.
     */
    private boolean continuePending;
    private char[] teamName;
    private int raceCount;
    private int winCount;
    private int podiumCount;
    private int poleCount;
    private int lapRecordCount;
    private int[] eventBase = new int[18]; // per circuit, beside trackRecords (TrackRenderer)
    private int resultCount;
    private int[] raceResults;
    private int[] anchorX = new int[18]; // per circuit, written to store "a" from the first start
    private int[] anchorY = new int[18];
    /**
     * Per circuit, four levels: 10 times stat 2, then levels 1 to 3.
     */
    private int[][] perLevelRates;
    private boolean[] completedCircuits;
    private long playTime;
    private boolean soundDisabled;
    private boolean hintsShown;
    private boolean hintVisible;
    private int menuScroll;
    private int layoutMode;
    private Image background;
    private Object activeEvent;
    private boolean hasPurchase;
    private boolean shown;
    private boolean ready;
    private int timeout;
    private boolean compact;
    private boolean fadingOut;
    private FixedMath achievements;
    private int shownRider;
    private int seasonCardRider;
    private int thresholdIndex;
    private boolean hasBonus;
    private int currentPage;
    private int format;
    private int formatMode;
    private int[] checkpoints;
    private int selectedValue;
    private int itemIndex;
    private int variant;
    private int[] softKeyRect;
    private FixedMath layout;
    private int volumeLevel;
    private int peakVolumeLevel;
    private int optionMode;

    // Audio: one MMAPI player slot playing one of six tracks.
    private Player[] players; // player per slot
    private int[] trackIds; // track playing in each slot, -1 = none
    private byte[][] trackDataByIndex; // track data
    private String[] trackMimeByIndex; // track MIME type
    private int[] trackTypeByIndex;
    private int[] playerVolumes; // volume per slot
    private boolean[] playerPaused; // paused per slot
    private Object audioLock; // guards the player slots

    /**
     * Passes RuntimeExceptions through and wraps anything else in one that carries only its
     * toString text.
     */
    static RuntimeException rethrow(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
    }

    /**
     * Reads available() bytes in one read, which for the ByteArrayInputStream tick passes is the
     * whole track; an IOException leaves the slot unloaded.
     */
    private void loadTrack(InputStream in, String mime, int track) {
        try {
            byte[] data = new byte[in.available()];
            in.read(data);
            trackDataByIndex[track] = data;
            trackMimeByIndex[track] = mime;
        } catch (IOException e) {
        }
    }

    private boolean isTrackLoaded(int track) {
        return trackDataByIndex[track] != null;
    }

    /** Plays track in player slot 0 with sound on (looping), replacing what the slot plays. */
    private void playTrack(int track, int volume) {
        synchronized (audioLock) {
            // Stopping first keeps at most one player alive.
            stopTrack();
            if (!hasFlag(1) || !isTrackLoaded(track)) {
                return;
            }
            try {
                Player player = Manager.createPlayer(new ByteArrayInputStream(trackDataByIndex[track]), trackMimeByIndex[track]);
                player.addPlayerListener(this);
                // Loops until stopped.
                player.setLoopCount(-1);
                player.start();
                players[0] = player;
                trackIds[0] = track;
                playerVolumes[0] = volume;
            } catch (Exception e) {
            }
        }
    }

    /** Stops and frees the player slot. */
    private void stopTrack() {
        synchronized (audioLock) {
            if (players[0] != null) {
                // close releases the player; the slot then reads as empty.
                players[0].close();
                players[0] = null;
            }
            trackIds[0] = -1;
        }
    }

    public void playerUpdate(Player player, String event, Object data) {
        // End of media or closing clears slot 0's paused mark.
        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.CLOSED) {
            playerPaused[0] = false;
        }
    }

    /** Championship position of rider: riders with more points, and with as many and a lower index, are ahead. */
    private int positionOf(int rider) {
        int pos = 0;
        for (int r = 0; r < points.length; r++) {
            // Example: points {10, 20, 20} put rider 1 at position 0, rider 2 at 1 (tie, higher
            // index) and rider 0 at 2.
            if (points[r] > points[rider] || points[r] == points[rider] && r < rider) {
                pos++;
            }
        }
        return pos;
    }

    private int riderAtPosition(int pos) {
        // The tie rule gives every rider a distinct position, so each position below the rider
        // count has exactly one rider; 0 comes back otherwise.
        for (int r = 0; r < points.length; r++) {
            if (positionOf(r) == pos) {
                return r;
            }
        }
        return 0;
    }

    private int playerPosition() {
        return positionOf(this.playerCar);
    }

    private char[] positionText(int pos) {
        // 1-based position text: 0 gives "1".
        return Integer.toString(pos + 1).toCharArray();
    }

    private short[] getPoints() {
        return points;
    }

    private void setPoints(short[] values) {
        points = values;
    }

    private void setRaceResults(int count, int[] counts) {
        resultCount = count;
        raceResults = counts;
    }

    /** Points of the places in a season race, from the winner down to 15th; the places below get none. */
    private static final short[] RACE_POINTS = {25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};

    /**
     * The end of a season race: each rider scores by the finishing order (kept in raceResults),
     * the career counts the race, a win, a podium and a lap record as the race layer marked them,
     * the season moves on to the next round and circuit while rounds remain, a status text is
     * picked for the standings, and store "a" is saved.
     */
    private void moveSeasonOn() {
        this.resultCount = racerCount;
        this.raceResults = new int[21];
        for (int car = 0; car < racerCount; car++) {
            // raceResults maps a finishing place to the rider id of the car in it.
            this.raceResults[racerRanks[car]] = riderIds[car];
        }
        // Places 1 to 15 score 25 down to 1.
        for (int pos = 0; pos < this.resultCount && pos < RACE_POINTS.length; pos++) {
            points[this.raceResults[pos]] += RACE_POINTS[pos];
        }
        this.raceCount++;
        if (racerRanks[0] == 0) {
            this.winCount++;
        }
        if (racerRanks[0] < 3) {
            this.podiumCount++;
        }
        // Message bits 11 and 14 count as a lap record.
        if ((this.messageFlags & (1 << 11 | 1 << 14)) != 0) {
            this.lapRecordCount++;
        }
        this.seasonRound++;
        // 18 rounds: after round 18 the season is over and the circuit stays at 17.
        this.seasonInProgress = this.seasonRound < 18;
        this.seasonCircuit = Math.min(this.seasonRound, 17);
        this.statusId = selectStatusMessage(-1);
        this.messageShown = false;
        // Saves store 0 with the new standings.
        saveProgressRecord(0);
    }

    private int getChampionshipRound() {
        return seasonRound;
    }

    /** New season: no points, first round on the first circuit. */
    private void resetSeason() {
        points = new short[21];
        seasonRound = 0;
        seasonCircuit = 0;
        seasonProgress = 0;
        seasonInProgress = false;
    }

    /** Drops the season in progress: a new career or a reset starts the season again. */
    private void dropSeason() {
        resetSeason();
        continuePending = false;
    }

    /** Options are the sound bits of optionFlags: option 17 (0x11) is the sound, read as hasFlag(1). */
    private boolean isOptionSet(int option) {
        return hasFlag(option);
    }

    protected final void setOption(int option, boolean on) {
        setSoundOn(option, on);
    }

    private void setOption(int mode) {
        optionMode = mode;
    }

    /** A menu key counts in the first frame of a press. */
    private boolean isKeyPressed(int mask) {
        return anyKeyPressed(mask);
    }

    private boolean trySelect(int item) {
        // Selects the item on the active page and reports success every time.
        activePage.select(item);
        return true;
    }

    private void setFocus(int line) {
        activePage.setScrollIndex(line);
    }

    // ---- Hooks the base classes call, and helpers of the screens.

    private int messageFlags; // race messages raised through setFlag
    private int trackEvents; // lap-line events of the loaded track
    private int loadStage; // circuit being loaded

    /** The run loop's hook before it waits out an interruption: the menu music stops with it. */
    public final void onPause() {
        stopTrack();
    }

    public final void onExit() {
        stopTrack();
    }

    /** Race message (id, on): message 0 ends the race. */
    protected final void setFlag(int message, boolean on) {
        if (on) {
            // Each message is one bit of messageFlags; message 0 also sets raceOver.
            messageFlags |= 1 << message;
        } else {
            messageFlags &= ~(1 << message);
        }
        if (message == 0) {
            this.raceOver = on;
        }
    }

    protected final void vibrate(int strength) {
        startFeedback(strength, 1);
    }

    /** Vibrates strength * 100 ms, count times over, while option 17 is on. */
    private void startFeedback(int strength, int count) {
        if (isOptionSet(17)) {
            // Vibrates for strength * count * 100 ms: 3 and 2 give 600 ms.
            Display.getDisplay(GameMidlet.instance).vibrate(strength * count * 100);
        }
    }

    protected final void sendEvent(int event) {
        messageFlags |= 1 << event;
    }

    protected final int trackIndex() {
        return this.circuitSelection;
    }

    /**
     * Race type for the race layer: 0 a race to the flag (raceMode 1, the quick race and the
     * season's race), 1 the best-lap session (raceMode 2), where laps do not end the race.
     */
    protected final int gameMode() {
        return this.raceMode - 1;
    }

    protected final int lapsLeft() {
        // currentLap is -1 before the start line, so a 3-lap race reports 4 laps left at the
        // start.
        return lapCount - currentLap;
    }

    /** Record time per circuit (10 x stat 2 until beaten). */
    public final int[] recordTimes() {
        return this.trackRecords;
    }

    protected final boolean isChampionship() {
        return this.inChampionship;
    }

    /** Rider the player rides. */
    protected final int getPlayerRider() {
        return this.riderIndex;
    }

    protected final short[] getChampionshipPoints() {
        return points;
    }

    protected final int getPlayerPoints() {
        return points[this.playerCar];
    }

    protected final int[] getChampionshipLeaders() {
        return new int[] {riderAtPosition(0), riderAtPosition(1)};
    }

    protected final int getChampionshipPosition() {
        return playerPosition();
    }

    protected final int getGridSlot(int car) {
        return car;
    }

    protected final boolean hasIconSet() {
        return getIconSet() != null;
    }

    public final boolean isFinished() {
        return this.raceOver;
    }

    protected final boolean isIconBlinkOn() {
        // Bit 1 of frameCounter: two frames on, two off.
        return (frameCounter & 2) != 0;
    }

    protected final boolean isEnabled() {
        return isOptionSet(17);
    }

    /** Pack drawn above the player. */
    protected final FixedMath getIconSet() {
        return this.iconSet;
    }

    /**
     * Draws page id by its kind: the rider cards 18 and 19 as item details, the text pages (kinds
     * 2, 9, 15, 16) and the season card (17) as one scrolling block of all item lines, the stats
     * pages (14) as item rows; other pages get background, title bar, soft keys and the page's
     * items, on the scrolling kinds only the items in the scroll window.
     */
    public final void drawObject(Graphics graphics, FixedMath page, int id) {
        int kind = page.getFlags()[1];
        if (id == 18 || id == 19) {
            // item 0 names the rider in the title band, items 1 and 2 are the text, 3 and 4 go
            // below the picture
            drawItemDetails(graphics, page, 0, new int[10], 1, 3, false, 0);
            return;
        }
        if (kind == 2 || kind == 9 || kind == 15 || kind == 16 || kind == 17 || kind == 14) {
            // Text and list pages draw their frame with a header, except kind 9.
            int[] rect = drawPageFrame(graphics, page, new int[4], kind != 9, false);
            if (kind == 14) {
                drawItemRows(graphics, rect[0], rect[1], rect[2], contentHeight, page, baseFont, smallFont);
                return;
            }
            // All items' lines are flattened into one array in item order; getItemFirstLine(count)
            // gives the total.
            char[][] lines = new char[page.getItemFirstLine(page.getItemCount())][];
            for (int i = 0; i < page.getItemCount(); i++) {
                System.arraycopy(page.getTextBlocks()[i], 0, lines, page.getItemFirstLine(i),
                        page.getTextBlocks()[i].length);
            }
            drawBlock(graphics, lines, rect);
            return;
        }
        if (kind == 11) {
            // item 0 (the circuit, award or rank shown) in the title band, then the text items, then
            // the range the build set as a list (the award and rank pages set none: all text)
            int to = page.getFlags()[11] == 0 ? page.getItemCount() : page.getFlags()[11];
            int from = page.getFlags()[11] == 0 ? to : page.getFlags()[10];
            layoutPage(graphics, page, 0, 1, from - 1, from, to - from, 0, 0, page.getTextBlocks()[0], new int[10], false);
            return;
        }
        char[][] title = page.getTitleLines();
        int first = 0;
        int count = page.getTextBlocks() == null ? 0 : page.getItemCount();
        // Scrolling kinds draw only the visible window of items.
        if (isScrollingKind(page.getFlags()[1]) && activeScrollbar >= 0) {
            first = getFirstVisibleLine();
            count = Math.min(pageSize(), count - first);
        }
        layoutPage(graphics, page, 0, 0, 0, first, count, 0, 0, title == null ? new char[0][] : title, new int[10], false);
    }

    /** The page's first timer: the title's prompt blinks. */
    public final void onPageTimer(int id) {
        togglePrompt(id);
    }

    /** The page's second timer: the title moves on to the main menu, the exit screen exits. */
    public final void setMode(int id) {
        handleCommand(id);
    }

    protected final void updateLap() {
        this.redraw = true;
    }

    protected final void lapFinished() {
        // Position after each lap, the reference for taking or losing the lead.
        this.previousPosition = playerPosition();
    }

    protected final void saveRecords() {
        saveProgressRecord(0);
    }

    protected final void resetRaceFlags(int phase) {
        // Clears the race-over mark and all race message bits.
        this.raceOver = false;
        this.messageFlags = 0;
    }

    protected final void clearFlag(int message) {
        this.messageFlags &= ~(1 << message);
    }

    protected final void endRace(int state) {
        // The end of the race goes to post-race loading (11), whatever state is passed.
        replaceState(11);
    }

    protected final int checkReach(int distance) {
        return 0;
    }

    protected final void onEvent(int kind, int index, int racer) {
        // Every race event kind sets its message bit.
        sendEvent(kind);
    }

    protected final void setEventCount(int count) {
        this.trackEvents = count;
    }

    public final void resumeGame() {
        resumeSound();
    }

    private void refreshScreen() {
        this.redraw = true;
    }

    private void stopMusic() {
        stopTrack();
    }

    private void restoreMenu() {
        clearPage();
    }

    private void resetRace() {
        this.raceOver = false;
    }

    private void resetPreviousPosition() {
        this.previousPosition = 0;
    }

    private void resetRaceTime() {
        this.raceTime = 0;
    }

    private void setRaceMode(int mode) {
        this.raceMode = mode;
    }

    private void initSession(int mode) {
        this.optionMode = mode;
    }

    /** The player's ride state: the race layer's changeState. */
    private void setPhase(int phase) {
        changeState(phase);
    }

    private void setVolume(int volume) {
        this.playerVolumes[0] = volume;
    }

    /** Next screen after a quick race's results: back to the menus, on the circuit list. */
    private void showCircuitList() {
        replaceState(3);
        showScreen(21);
    }

    /** The `#` code that ends the race at once: the race-over message, as the last lap raises it. */
    private void finishRace(int a, int b, int c) {
        setFlag(0, true);
    }

    /**
     * Race states: 6 queues the loading of the selected circuit (commands 5 to 26), 5 starts the
     * race when it comes from the intro (a resume from 4 goes on where it was), and 10 after a
     * race shows the rank screen 26.
     */
    private void enterState(int newState, int previousState) {
        // State 6 clears the race flags, takes the menu pack as key icons and queues the 22
        // loading steps 5 to 26.
        if (newState == 6) {
            this.raceOver = false;
            super.loadComplete = false;
            super.showPrompt = false;
            super.keyIcons = this.iconSet;
            for (int cmd = 5; cmd <= 26; cmd++) {
                enqueue(cmd);
            }
        } else if (newState == 5) {
            this.leftSoftKeyLabel = null;
            this.rightSoftKeyLabel = this.pauseLabel;
            // Only the start from the intro resets the race time and sets the player and rivals
            // going; coming back from pause carries on.
            if (previousState == 6) {
                // the start: the player rides off, the rivals leave the grid for the pack
                this.raceTime = 0;
                changeState(2);
                for (int car = 1; car < racerCount; car++) {
                    initSlot(1, car);
                }
            }
        } else if (newState == 10 && previousState == 11) {
            if (this.seasonMode && this.raceMode == 1) {
                moveSeasonOn();
            }
            showScreen(26);
        }
    }

    /**
     * One loading step: 38 (at start) makes the prop sprite table; 5 to 26 load the race on the
     * selected circuit: race texts and riders, their sprites (initLevel 6 to 21), track, backdrop,
     * road, grid.
     */
    private void handleLoadCommand(int cmd) {
        // The circuit chosen in the menus.
        int stage = this.circuitSelection;
        switch (cmd) {
            case 38:
                // Room for 102 prop sprites.
                TrackRenderer.sprites = new FixedMath[102];
                break;
            case 5:
                super.levelIndex = stage;
                loadTextResource(2, false);
                // the road is projected on a 240-pixel square whose bottom is the screen's
                viewSize = 240;
                this.screenBottom = this.screenHeight;
                // one rider for each of the grid's 21 places; rival i rides rider i
                riderIds = new int[21];
                for (int i = 0; i < riderIds.length; i++) {
                    riderIds[i] = i;
                }
                allocateRacers(riderIds.length);
                break;
            case 22:
                resetLayout();
                initTrack();
                loadTrackData(stage);
                break;
            case 23:
                loadBackdrop(stage);
                break;
            case 24:
                loadRoadSprites(stage);
                break;
            case 25:
                initSlots();
                changeState(0);
                // currentLap is -1 until the start line; no data names a race's laps, so a quick race has 3
                currentLap = -1;
                lapCount = 3;
                break;
            case 26:
                initTrackState();
                initCameraBounds();
                updateTrack(0);
                super.loadComplete = true;
                super.showPrompt = true;
                break;
            default:
                // Every other command, including 6 to 21, goes to initLevel.
                initLevel(cmd);
                break;
        }
    }

    /** Race step of state 5: a soft key pauses; else the player, rivals, order and track move on. */
    private void updateGame(int delta) {
        // A soft key pauses the race by pushing state 4.
        if (isKeyPressed(6291456)) {
            pushState(4);
            return;
        }
        // Race time advances by the tick's delta before the race and track update.
        this.raceTime += delta;
        updateRace(this.raceTime);
        updateCars();
        updateRankings();
        updateTrack(delta);
        if (this.raceOver) {
            // A finished race moves to post-race loading, which reloads the menus and standings.
            replaceState(11);
        }
    }

    private FixedMath getScreen(int id) {
        return buildScreen(id);
    }

    /** Item chosen on a state-10 screen: the rank screen goes on as in the menus, others go back to them. */
    private void handleResultsItem(int pageId) {
        if (pageId == 40) {
            // the standings go on to the next round's card, as the rank screen does
            replaceState(3);
            showScreen(20);
            return;
        }
        if (pageId == 26) {
            // the rank screen goes on as the menus' screen 26 does (next race or standings)
            stateStack[stackTop] = 3;
            // The state was written straight into the stack, so onStateChanged queues nothing and
            // handleInput takes its state-3 path for page 26.
            handleInput(this.activePage, pageId);
            return;
        }
        // Any other page goes back to the menus.
        replaceState(3);
    }

    private void initGame() {
        initShortTables();
        initWaitTable();
    }

    private int measureRow(int row) {
        // Height of the layout pack's frame for the row.
        return this.layout.getFrameRect(row, null)[3];
    }

    private int getDisplayMode() {
        return this.displayMode;
    }

    private int getRank() {
        return playerPosition();
    }

    private int currentIndex() {
        return getChampionshipRound();
    }

    private char[][] achievementArgs(int item, boolean description) {
        // Argument array sized to the text's placeholders: description 0x101 + item, title 0x113 +
        // item.
        return new char[countPlaceholders((description ? 0x101 : 0x113) + item)][];
    }

    /** Time in ms as m:ss.cc. */
    private char[] formatTime(int ms, int format, boolean sign) {
        // Example: 83456 ms gives cs 45, sec 23 and min 1, shown as "1:23.45".
        int cs = ms / 10 % 100;
        int sec = ms / 1000 % 60;
        return (ms / 60000 + ":" + (sec < 10 ? "0" : "") + sec + "." + (cs < 10 ? "0" : "") + cs).toCharArray();
    }
}
