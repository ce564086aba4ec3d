package unnamed;

import com.samsung.util.AudioClip;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Abstract Canvas that is also a Runnable: the run loop, paint, keys, show/hideNotify, record
 * stores, sound, text and language, and the race layer (car slots, opponents, player physics);
 * the concrete subclass supplies the abstract methods.
 */
public abstract class BaseScreen extends Canvas implements Runnable {
	
	/**
	 * Marked volatile so that a write made on one thread, such as the one executing run(), is seen
	 * by reads on another thread without extra locking; volatile does not make compound updates
	 * such as increments atomic.
     * Shared with the loop thread under the pauseLock monitor. pauseSound sets it to 1 unless it is
     * 2. wakeLoop turns a 1 into 3 without notifying, and otherwise, unless it is 3, resets it to
     * 0 and wakes the waiters on pauseLock.
     * Pause handshake read once per frame by run: 1 makes the loop refresh, set 2 and wait on
     * pauseLock until notified; 3 does the same refresh without waiting and then resets to 0.
     */
	volatile int pauseState;
    /**
     * The loop in run continues while this is true; once it turns false the loop ends, onExit
     * runs and the MIDlet is told to destroy itself.
     */
	volatile boolean running;
	/**
	 * Static fields from here on belong to the class rather than to an object, so every subclass
	 * instance shares one copy and their values outlive any single screen object.
	 */
    /**
     * Candidate values compared with the demo code application property in readDemoCode; the index
     * of the match becomes the result.
     */
	private static final String[] demoCodes;
	public static final short[] frameData;
	/**
	 * Protected static, so subclasses in other packages can read and change these shared values
	 * directly.
	 */
	protected static int difficultyLevel;
    /**
     * Band boundaries searched by findThresholdIndex, which reads indexes 0 to 9, so at least ten
     * entries are needed.
     * Score thresholds: initLevel clamps score to limits[9] and sets bit i of thresholdBits for every
     * limits[i] the score reaches.
     */
	protected static short[] limits;
    /**
     * Set when the state-6 animation ends; while true, updatePlayer takes the braking branch every
     * frame, so the accelerate key has no effect.
     */
	protected static boolean coasting;
    /**
     * Rows are indexed by threshold bit 0 to 9; columns 0, 1 and 2 are summed into the acceleration,
     * deceleration and maxSpeed adjustments in initLevel.
     */
	private static short[][] curveTable;
    /**
     * Six boundaries scanned in order by gearForSpeed.
     */
	private static int[] distTable;
	private static int[] turnSpeedLimits;
	private static short[] glyphData;
	private static int lastOffset;
	private static int formationSpan;
    /**
     * Per-car forward offset from formationY that type 1 cars try to hold. It is re-rolled with
     * spread-out, jittered values whenever spacingCountdown runs out.
     */
	private static int[] formationOffsets;
    /**
     * Pace chosen on each main-mode call of updateCars. formationY advances by it, and formation cars
     * match it once they are in place.
     */
	private static int formationPace;
    /**
     * Forward reference point that advances by formationPace each call; a formation target is formationY
     * plus formationOffsets.
     */
	private static int formationY;
    /**
     * Side chosen by the car ahead of car 0 in its maneuvers. The shown code never leaves this and
     * passingLeft set at the same time.
     */
    private static boolean passingRight;
    /**
     * Read as rows of 7 entries by lookupKernel.
     */
	private static short[] curveSteps;
    /**
     * Read as rows of 6 entries by unpack and interpolate.
     */
	private static short[] collisionData;
    /**
     * Packed pairs used by getBuyLabel: the low 16 bits hold a char to match and the high 16 bits
     * hold its replacement.
     */
	private static int[] buffer;
	/**
	 * Starts at -1 rather than the default 0, a value that can never be a valid array index.
     * Index of the clip that is playing, or -1 when none is; at most one clip is active.
     */
	private static int activeClip = -1;
    /**
     * Car 0's speed from the previous updateCamera call, which phase 0 compares with the
     * current speed.
     */
	private static int previousSpeed;
    /**
     * Stage of the cameraDistance cycle in updateCamera: 0 is idle, 1 and 4 grow the value, 2
     * and 3 shrink it.
     */
	private static int cameraPhase;
	private static int previousCameraPhase;
    private static boolean passingLeft;
    /**
     * Maneuver code for the car just ahead of car 0. It is taken from currentGradeValue and forced
     * to -1 while the two cars overlap lengthwise.
     */
	private static int aheadManeuver;
	private static int previousHardSkillLevel;
	private static int previousNormalSkillLevel;
    /**
     * Rows of pace factors; column 3 scales the target pace according to car 0's rank group.
     */
	private static short[][] enemyRows;
    /**
     * Indexed by speed band 0 to 5 and then by grade. A nonzero entry becomes the wait before the
     * car behind car 0 acts.
     */
	private static short[][] itemRows;
	public static short[] costs;
	/**
	 * Seven language-region tags with English first at index 0; the field is neither final nor
	 * private, so other code can replace the array or change its entries.
     * Indexed by FixedMath.language to build the label property name in getBuyLabel.
     * Locale tags in a fixed order, so a position in this array can serve as a language index.
     */
	public static String[] languageCodes = {
		"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES", "pt-PT", "pl-PL"
	};
	public static AudioClip[] clips;
    /**
     * Per-clip value passed as the second argument of AudioClip.play; soundControl reports it
     * multiplied by 20 and stores new values divided by 20.
     */
	public static int[] clipVolumes;
    /**
     * Per-clip value passed as the first argument of play; soundControl uses 255 as a marker, and
     * op 7 does not report it.
     */
	public static int[] clipLoops;
	public static int cameraDistance;
	public static int cameraTravel;
	/**
	 * Reference-typed fields without an initializer, like this array, start as null and must be
	 * assigned before use; numeric fields start at 0 and booleans at false.
	 */
	public static int[] riderIds;
	public static int hardSkillLevel;
	public static int normalSkillLevel;
	public static int fps;
	public static int lineHeight;
	static int cameraX;
	static int horizonY;
    /**
     * Projection size shared with cameraX and horizonY by worldToScreenX, worldToScreenY,
     * rowToDepth, projectX and projectY; it must be nonzero, because most of them divide by it.
     */
	static int viewSize;
	static int hardSkillScore;
	static int normalSkillScore;
	static boolean autoAccelerate;
    private static int[] sharedValues;
    private static int[] sharedOffsets;
    private static int sharedCount;
    private static boolean sharedToggle;
    static int sharedLevel;
    private static int autoRespawn;
    private static int displayOffset;
    public static short[] shortValues;
    private static short[] energyCharges;
    private static short[] bossAmmo;
    static int ticks;
    /**
     * Shared by all instances. It gains 4 per second, or 6 while powerMode is 1, and loses 5 per
     * boosting frame, so a full meter lasts 20 frames (2.8 s). Refill stops at 100, but the last
     * step can overshoot, e.g. 98 + 4 = 102.
     */
    protected static int boostMeter;
    protected static boolean boostStarted;
    private static short[][] shortTables;
    private static int[] intTable;
    private static short[] sideForces;
    /**
     * Last nonzero sideways shift seen in state 4. It is static, so all instances share it, and it
     * is used to fire onSlide only when the shift reverses sign.
     */
    private static int lastSideShift;
    private static int staticCounter;
    private static int[] staticBuffer;
    private static int staticState;
    private static int staticValue;
    private static boolean staticFlag;
    private static short[] primaryShorts;
    private static short[] secondaryShorts;
    private static int[] intBuffer;
    private static int pendingIndex = -1;
    private static int stageValue;
    private static int modeValue;
    public static short[] trackData;
    public static int[] targetTimes;
    public static int lapCount;
    public static int firstLapTime;
	/**
	 * Instance fields from here on are held per object, so each subclass instance keeps its own
	 * copy, unlike the static fields above.
	 */
    /**
     * Per-car pairs of lateral [0] and forward [1] position. Forward grows as cars advance, and
     * lateral is compared against ±halfRoadWidth.
     * For the player, [0] is the lateral offset, clamped to ±61440 every frame, and [1] is the
     * distance travelled, which grows by stepDistance each frame.
     */
	protected int[][] carPositions;
    /**
     * Per-car rank, 0 for the car furthest ahead, kept in step with forward position by
     * updateRankings.
     */
	protected short[] racerRanks;
	protected short bonusId;
	protected int hitCount;
	protected int mapHeight;
	protected int holdTime;
	protected long startTime;
	protected long elapsedTime2;
	protected int[] bounds;
	protected int[] playerBounds;
	protected int halfRoadWidth;
	protected int[][] particlePoints;
	protected int surfaceEffect;
	protected int markerWobble;
    /**
     * Distance covered this frame, computed as speed * 140 / 1000, e.g. a speed of 102400 gives
     * 14336.
     */
    protected int stepDistance;
	protected boolean crashed;
	protected int animFrame;
	protected boolean drifting;
	private int cursor;
	private long frameStartTime;
	private boolean charPending;
    /**
     * Readout rows: [0] frames counted per second, [1] free memory, [2] total memory; a null row
     * is hidden and is not refreshed by run.
     */
	private char[][] lines;
	private int keyCycleTime;
    private FixedMath newPage;
	private char[][] glyphs;
	private boolean useGlyphs;
	private int focusIndex;
	private int fontHeight;
	private int menuIndex;
	private int baseTime;
    /**
     * Milliseconds the boost key has been held in the current boost; zero marks the next boost
     * frame as the start of a new boost.
     */
    protected int boostTime;
	private int boostState;
	private int menuTop;
    /**
     * Per-car top speed; speed updates in updateCars are capped at it.
     */
	private int[] topSpeeds;
	private int[] accelerations;
	private FixedMath[] kernelSprites;
	private FixedMath[] racerSprites;
	private String[] kernelLabels;
	private String playerSpriteLabel;
    /**
     * Countdown, reduced by 140 per main-mode call, until formationOffsets is re-rolled; it is reset to
     * 20000 each time.
     */
	private int spacingCountdown;
	private char[][] textLines;
	private StringBuffer pendingText;
	private int maxDigitLength;
    /**
     * Strings handed to handleCommand when pendingCommand selects an index other than 0 or 2.
     */
	private Vector typedCodes;
	private int charIndex;
	private int charGroup;
	private int longestCode;
	private int optionFlags;
	private int screenOriginX;
    private FixedMath actor;
    private boolean accelerating;
	private long pageTimer;
	private int screenOriginY;
	private long modeTimer;
	private boolean dirty2;
    /**
     * Kept in 12-bit fixed point; getOriginY adds only its integer part to screenOriginY.
     */
	private int bounceOffset;
	private Vector pendingItems;
	private int swayOffset;
    /**
     * Pending command index, consumed at the top of the next frame in run; -1 means nothing is
     * pending.
     */
	private int pendingCommand;
	private boolean swayEasing;
	private int rollOffset;
	private int previousRollOffset;
	private int rollTarget;
	private boolean driftActive;
    /**
     * Per-car time spent stopped in case 5 of updateCars.
     */
	private int[] crashTimers;
	private short[] colorBuffer;
	private int cameraCycleSpeed;
	private int colCount;
	private int maxSpeed;
	private int acceleration;
    /**
     * Start time in milliseconds of the open overtake window, or -1 when no window is open.
     */
	private long overtakeStart;
    /**
     * Count of ranks gained by car 0 while the window at overtakeStart is open.
     */
	private long ranksGained;
	private long lastTick;
	private int playerBlinkCounter;
	private int thresholdBits;
	private boolean dirty;
	private int baseTopSpeed;
	private int activeSlot;
	private int lastSlot;
    /**
     * Index of the car ranked directly ahead of car 0; previousAheadCar holds its previous value.
     */
	private int aheadCar;
    private int deceleration;
    /**
     * Index of the car ranked directly behind car 0, or -1 when car 0 is last; previousBehindCar holds its
     * previous value.
     */
	private int behindCar;
	private int previousBehindCar;
	private int blockTicks;
    /**
     * Percentage of car 0's speed used for the car just ahead when that car is held back.
     */
	private int holdBackPercent;
	private int previousAheadCar;
    /**
     * Wait counted down in state 0 of behindCarState.
     */
	private int behindWait;
	private int chosenWait;
	private int cooldownTicks;
    private int gear;
    /**
     * State 0 to 5 of the car directly behind car 0, handled in case 3 of updateCars.
     * Moves from 0 to 2 once the player's lateral position is within 4096 of the racer at
     * behindCar.
     */
	private int behindCarState;
    /**
     * Counts type 2 cars within one updateCars call.
     */
	private int nearCarCount;
	private short[] frameBuffer;
    /**
     * Step of the animation sequence picked by the local phase in updatePlayer: 0 is idle, 1 and 2
     * belong to phase 1, and 4 and 5 belong to phase 2.
     */
    private int animPhase;
	char[] titleChars;
    protected int baseOffset;
    protected int boundOffset;
    protected boolean stateFlag;
    protected int extraOffset;
    private int primaryValue;
    private int secondaryValue;
    private FixedMath secondaryItem;
    private int frameIndex;
    private FixedMath[] itemSlots;
    private char[][] textRows;
    private long lastTime;
    private int posX;
    private long lastUpdate;
    private int tickValue;
    private int rowOffset;
    private int columnOffset;
    private int lapState;
    private boolean swerving;
    /**
     * Countdown of 560, in steps of 140, before a case 4 or 5 swerve starts moving.
     */
    private int swerveDelay;
    private int swerveTarget;
    protected short rankAfterFirstLap;
    protected int crashCount;
    protected int boostAtStart;
    protected boolean newRecord;
    protected boolean boosting;
    private int firstValue;
    private int secondValue;
    private FixedMath secondaryActor;
    /**
     * Milliseconds of uninterrupted collision; six colliding frames reach 840, which passes the
     * 800 needed for a crash.
     */
    private int collisionTime;
    /**
     * lastSegment and segmentStartTime restart the 1.4 s drift ramp whenever segment() changes.
     */
    private int lastSegment;
    private int curveAngle;
    private int segmentStartTime;
    /**
     * While powerMode is 1, powerTime counts up by 140; at 4000 it is capped and powerMode drops
     * back to 0.
     */
    private int powerTime;
    private int powerMode;
    private int meterTimer;
    private int[] extraValues;
    private int spareCounter;
    private char[][] wrappedLines;
    private int currentIndex;
    private Vector queue;
    /**
     * Milliseconds without steering input, counted only until it passes 310; steering further in
     * the direction already steered resets it to 0.
     */
    private int straightTime;
    private int stepBias;
    private long lastEventTime;
    private int frameCount;
    private int spareValue;
    private int auxState;
    private int auxCounter;
	/**
	 * Fields with no access modifier, like this one, are visible to any class in the same package
	 * as well as to this class and its subclasses there.
	 */
	Thread gameThread;
    /**
     * The monitor for the pause handshake in wakeLoop and pauseSound, and the one that run waits
     * on while pauseState is 1.
     */
	byte[] pauseLock;
    /**
     * -1 means no pause time is recorded; pauseSound stamps the current time only once.
     */
	long pauseStartTime;
	int animStep;
	char[] charSet;
	char[] digitText;
    /**
     * Used throughout as the number of cars.
     */
	int racerCount;
	int[] carTypes;
    /**
     * Positions copied at the start of each main-mode updateCars call.
     */
	int[][] lastPositions;
    /**
     * Per-car steering angle, fed to FixedMath.sinFixed for sideways movement and to steerFrame for the
     * sprite frame.
     */
	int[] steerAngles;
    short[] pastRanks;
    boolean debugMode;
    /**
     * Monitor held by setKeyState while it writes inBuffer.
     * Guards inBuffer; run copies and ages the key bytes only while holding it.
     */
	Object lock;
	int sideBounceOffset;
    /**
     * 0 freezes updateRace. Only 1 enables collision checks and the state-3 side shift; endRace
     * sets it to 3.
     */
    int controlMode;
	int score;
	int fadeTimer;
    /**
     * Per-key state bytes, 23 entries, indexed as setKeyState maps key codes. checkFlagSet counts
     * an entry as active when bit 1 is set and bit 4 is clear. Bit 2 marks a release, set by
     * keyReleased, releaseAllKeys and a raw checkFlagSet hit.
     */
	byte[] inBuffer;
	int tickCount;
	int waitTicks;
	int menuState;
    byte[] rawData;
    long clockValue;
    int viewX;
    int viewY;
    boolean idleTimeout;
	/**
	 * Public fields from here on can be read and written by any code that holds a reference to the
	 * screen object.
	 */
	public FixedMath activePage;
	public int previousScreenId;
	public int cooldown;
	public boolean finished2;
	public boolean demoMode;
	public int activeScreenId;
	public boolean hardMode;
	public boolean hasSound;
	public boolean muted2;
	public boolean progressLoaded;
	public boolean settingsLoaded;
	public char[] leftSoftKeyLabel;
	public char[] rightSoftKeyLabel;
	public int screenBottom;
	public int maxTextLength;
	public char[] textChars;
	public int[] carSpeeds;
	public int crashStateEntries;
    /**
     * Five records of 8 shorts each; activeScrollbar selects the record that the segment accessors
     * use.
     */
	public short[] scrollbars;
    /**
     * -1 until addRows first runs, and never above 4.
     */
	public int activeScrollbar;
	public boolean fadeOut;
	public int hitCount2;
    /**
     * Zero means no time has been recorded yet; otherwise it is the best lap time in gameMode 1
     * and the best cumulative raceTime in other modes.
     */
	public int bestTime;
	public int bufferSize2;
	public int carHalfWidth;
	public int carHalfLength;
    /**
     * Per-frame copy of the first 23 bytes of inBuffer, taken under lock before tick runs.
     */
	public byte[] keyFlags;
	public int frameCounter;
    public FixedMath readoutFont;
    public int displayValue;
    public int queueValue;
    public int trackValue;
    public boolean endAfterLap;
    public int currentLap;
    public int lastLapStamp;

    static {
        buffer = new int[]{};
        demoCodes = new String[]{"", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""};
        cameraDistance = 20480;
        previousSpeed = 0;
        cameraPhase = 0;
        previousCameraPhase = 0;
        curveSteps = readShortArray(12,
                "");
        frameData = readShortArray(160,
                "");
        collisionData = readShortArray(233,
                "");
        costs = readShortArray(342,
                "");
        trackData = readShortArray(393, "");
        autoAccelerate = true;
        distTable = new int[]{};
        turnSpeedLimits = new int[]{12288, 32768, 45056, 102400, 139264};
        glyphData = readShortArray(361,
                "");
        difficultyLevel = 100;
        passingRight = false;
        passingLeft = false;
        aheadManeuver = 0;
        hardSkillLevel = 0;
        hardSkillScore = 0;
        normalSkillLevel = 2;
        normalSkillScore = 200;
        enemyRows = new short[][]{readShortArray(382,
                ""),
                readShortArray(388,
                ""),
                readShortArray(394,
                ""),
                readShortArray(400,
                ""),
                readShortArray(406,
                "")};
    }



	protected abstract void tick(int frame);

	public abstract void setMode(int id);

	public abstract void paintScreen(Graphics graphics);






	protected abstract int trackIndex();

	protected abstract int lapsLeft();




	public abstract void handleMenu(FixedMath page, int pageId);

	public abstract void handleInput(FixedMath page, int pageId);

	public abstract boolean saveSettings(DataOutputStream out);

	public abstract void loadState(DataInputStream in);

	public abstract void readState(DataInputStream stream);



	protected abstract void setOption(int option, boolean on);

	public abstract void handleCommand(String cmd);


	protected abstract FixedMath getLabelFont();


	public abstract void handleCommand(int pageId);


	public abstract void onPageTimer(int id);

	public abstract boolean isFinished();


	protected abstract boolean isCurveSection();



	public abstract int[] recordTimes();







	protected abstract boolean isChampionship();



	public abstract FixedMath prepareScreen(int id);





	public abstract boolean writeSaveData(DataOutputStream stream);

	protected abstract FixedMath getIconSet();


	public abstract void drawObject(Graphics graphics, FixedMath page, int id);

	public abstract char[][] formatText(char[] text, char[][] args, int kind, int pageId, int itemId, FixedMath font, boolean highlighted);

	public abstract void applyItem(FixedMath page, int pageId, Object label);

	public abstract char[][] wrapText(char[] text, char[][] oldLines, FixedMath font);



	public abstract void resumeGame();


	protected abstract void setFlag(int message, boolean on);

	protected abstract int gameMode();

	protected abstract int getPlayerRider();

	protected abstract short[] getChampionshipPoints();

	protected abstract int getPlayerPoints();

	protected abstract int[] getChampionshipLeaders();

	protected abstract int getChampionshipPosition();

	protected abstract boolean hasIconSet();

	protected abstract boolean isIconBlinkOn();

	protected abstract boolean isEnabled();

	protected abstract void onPause();

	protected abstract void onResume();

	protected abstract void onExit();

	protected abstract void enableSound();

	protected abstract void updateLap();

	protected abstract void lapFinished();

	protected abstract void saveRecords();

	public abstract void resetCursor();

	protected abstract void resetRaceFlags(int phase);

	protected abstract void clearFlag(int message);

	protected abstract void endRace(int state);

	protected abstract int checkReach(int distance);

	protected abstract int getGridSlot(int car);

	protected abstract void sendEvent(int event);

	protected abstract void vibrate(int strength);

	protected abstract int getSpeedLimit();

	protected abstract boolean isOnSurfaceTwo();

	protected abstract boolean isOnSurfaceOne();

	protected abstract boolean isOnSurfaceThree();

	protected abstract int sideShift(int speed);

	protected abstract int getCurrentSectionId();

	protected abstract int getCurrentCurve();

	protected abstract void updateSteering();

	protected abstract int getTrackLength();

	protected abstract int[] getNeighborInfo(int position);

	protected abstract boolean isLastSection();

	protected abstract int getCurrentCurveStrength();

	protected abstract int[] getGridPositions();

	protected abstract void onEvent(int kind, int index, int racer);

	private static void clearPassing() {
		passingLeft = false;
		passingRight = false;
	}

	public final void clearBuffers() {
		inBuffer = new byte[23];
		keyFlags = new byte[23];
		lock = new Object();
	}

	public final void sizeChanged(int width, int height) {
	}

	public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		drawFrame(graphics, 0, y, 240, height, false);
	}

	public final void addItem(int pageId, int itemId, char[] text, char[][] args, int action,
			FixedMath font) {
		addItem(pageId, itemId, text, args, action, font, true);
	}

	private synchronized void dispatchCommand(int pageId) {
		handleCommand(pageId);
	}

	// Returns 0 when the divisor is zero.
	public static final int scaleValue(int value, int divisor) {
		if (divisor != 0) {
			return FixedMath.divFixed(value, divisor);
		}
		return 0;
	}

	public char[] getLabel(int rider) {
		return getText(lookupKernel(rider, 5) + 85);
	}

	public char[] getNameChars(int rider) {
		return getText(lookupKernel(rider, 0));
	}

	public char[] getDescription(int rider) {
		return getText(lookupKernel(rider, 6));
	}

	// The constructors only chain to one another; their flags are ignored.
	protected BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9) {
		setFullScreenMode(true);
	}

	protected void resetHistory() {
		pastRanks = null;
		ensureHistory();
	}

	protected int[] getPosition() {
		return carPositions[0];
	}

	protected int[] getRacerPosition(int car) {
		return carPositions[car];
	}

	public int getRacerRank(int car) {
		return racerRanks[car];
	}

	public static int scaleY(int value) {
		return (value * 320 + 160) / 320;
	}

	public static int scaleX(int value) {
		return (value * 240 + 120) / 240;
	}

	public static int scale(int value) {
		return (value * 240 + 120) / 240;
	}

	public static void setNormalSkillScore(int score) {
		if (score < 200) {
			score = 200;
		}
		normalSkillScore = score;
		previousNormalSkillLevel = score / 100;
	}

	public static void setHardSkillScore(int score) {
		hardSkillScore = score;
		previousHardSkillLevel = score / 100;
	}

	private static void setCameraPhase(int phase) {
		previousCameraPhase = cameraPhase;
		cameraPhase = phase;
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
			boolean p16, boolean p17, boolean p18, boolean p19, boolean p20,
			boolean p21, boolean p22) {
		this(false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
			boolean p16, boolean p17, boolean p18, boolean p19, boolean p20,
			boolean p21) {
		this(false, false, false, false, false, false, false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6) {
		this(false, false, false, false, false, false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2) {
		this(false, false, false, false, false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8) {
		this(false, false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5) {
		this(false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3) {
		this(false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10) {
		this(false, false, false, false, false,
				false, false, false, false, false,
				false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13, boolean p14) {
		this(false, false, false, false, false,
				false, false, false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4) {
		this(false, false, false, false, false);
		charGroup = -1;
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
			boolean p16, boolean p17, boolean p18, boolean p19, boolean p20,
			boolean p21, boolean p22, boolean p23, boolean p24) {
		this(false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false, false, false);
		colorBuffer = readShortArray(0, "");
		menuIndex = 0;
		boostState = 0;
		dirty = false;
		lastSlot = 0;
		aheadCar = 0;
		previousAheadCar = 0;
		behindCar = -1;
		previousBehindCar = -1;
		frameBuffer = readShortArray(6, "");
	}

	protected BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
			boolean p16, boolean p17) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false);
		pauseLock = new byte[0];
		pauseStartTime = -1;
		pauseState = 0;
	}

	protected BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13) {
		this(false, false, false, false, false, false, false, false, false,
				false, false, false);
	}

	protected BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11) {
		this(false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
			boolean p16, boolean p17, boolean p18, boolean p19) {
		this(false, false, false, false, false, false, false, false, false,
				false, false, false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13, boolean p14, boolean p15) {
		this(false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12) {
		this(false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
			boolean p16) {
		this(false, false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false, false, false,
				false, false);
	}

	public BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
			boolean p16, boolean p17, boolean p18, boolean p19, boolean p20) {
		this(false, false, false, false, false, false, false, false, false,
				false, false, false, false, false, false, false, false);
		optionFlags = 0;
	}

	public BaseScreen(boolean p1) {
		this(false, false);
	}

	public final void keyReleased(int keyCode) {
		setKeyState(keyCode, 2);
	}

	public final void registerCode(String code) {
		typedCodes.addElement(code);
		longestCode = Math.max(code.length(), longestCode);
	}

	public final void dropRows() {
		this.activeScrollbar = Math.max(this.activeScrollbar - 1, 0);
	}

	protected final void resetLayout() {
		cameraX = 0;
		horizonY = 16384;
		cameraTravel = -cameraDistance;
		animStep = 0;
		screenOriginX = 240 - viewSize >> 1;
		screenOriginY = screenBottom - viewSize;
		swayOffset = 0;
		rollOffset = 0;
		cameraCycleSpeed = maxSpeed / 3;
	}

	public final void clearPage()
	{
		this.pendingItems = null;
		this.activeScreenId = 0;
		this.activePage.getFlags()[1] = 0;
		this.activePage.data[6] = null;
		this.activePage.setPrimaryLabel(null, -3);
		this.activePage.setSecondaryLabel(null, -3);
		this.activePage.select(-1);
		this.activePage.setScrollIndex(-1);
		this.activePage.refresh();
	}

	public final void initTextEntry()
	{
		this.charSet = "0123456789".toCharArray();
		this.glyphs = new char[][] {
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray() };
		this.textLines = new char[][] {
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray(),
			"".toCharArray() };
		this.useGlyphs = true;
		this.textChars = new char[0];
		this.digitText = new char[0];
		this.maxDigitLength = 10;
		this.maxTextLength = 15;
	}

	protected static void initWaitTable()
	{
		itemRows = new short[][] {};
	}

	protected static void initShortTables()
	{
		limits = new short[] {};

		curveTable = new short[][] {};
	}

	public static boolean loadAudio(byte[] data, int slot)
	{
		try
		{
			clips[slot] = new AudioClip(1, data, 0, data.length);
		}
		catch (IllegalArgumentException e) {
			return false;
		}
		catch (NullPointerException e) {
			return false;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
		return true;
	}

	public final void exitGame(boolean unconditional)
	{
		running = false;
		wakeLoop();
		if (Thread.currentThread() != gameThread)
		{
			try
			{
				gameThread.join();
			}
			catch (Exception e)
			{
			}
		}
	}

/*
 * Provides an abstract game canvas whose static helpers and instance state cover single-slot sound
 * playback through AudioClip, saving and loading through record stores, localized text lookup and
 * formatting, and fixed-point projection math for the race scene. Pausing and waking are
 * coordinated through pauseState under the pauseLock monitor: hideNotify goes through pauseSound and
 * showNotify through wakeLoop, so pauseLock must exist before either callback fires. Only one
 * clip plays at a time; its index sits in activeClip, which playSound, stopSound and soundControl
 * all read. Text ids pack a bank index and a line id, resolved against FixedMath.textBanks and
 * bankOffsets, which loadTextResource fills. Saves serialize state into a byte array and store it
 * as record 1 of a named store.
 */
    /**
     * Any failure is swallowed, and the boolean that platformRequest returns is ignored.
     */
    public static void openUrl(final String url) {
        try {
            ((MIDlet) GameMidlet.instance).platformRequest(url);
        } catch (Exception ex) {
        }
    }

    /**
     * Example: with offset = 2 and the chars at 2 to 5 being 3, 10, 20, 30, it returns {10, 20, 30}.
     * A string that ends before offset (a hidden table, read from "") gives an empty array.
     */
    public static short[] readShortArray(final int offset, final String data) {
        // the first char holds the count, the following chars the values
        final char length = offset < data.length() ? data.charAt(offset) : 0;
        int pos = offset + 1;
        final short[] values = new short[length];
        for (int i = 0; i < length; ++i) {
            values[i] = (short) data.charAt(pos++);
        }
        return values;
    }

    /**
     * Returns the 1-based position of the first entry greater than speed. A value at or above all six
     * entries also yields 6, the same result as when only the last entry exceeds it.
     */
    private static int gearForSpeed(final int speed) {
        if (BaseScreen.distTable.length < 6) return 1; // hidden table read empty: first gear
        for (int i = 0; i < 6; ++i) {
            if (speed < BaseScreen.distTable[i]) {
                return i + 1;
            }
        }
        return 6;
    }

    /**
     * Returns i when limits[i] <= score < limits[i + 1]. If no band matches, values below limits[9]
     * give -1 (for example, anything under limits[0] when the table ascends), and values at or
     * above limits[9] give 9.
     */
    public static int findThresholdIndex(final int score) {
        if (BaseScreen.limits.length < 10) return -1; // hidden table read empty
        for (int i = 0; i < 9; ++i) {
            if (score >= BaseScreen.limits[i] && score < BaseScreen.limits[i + 1]) {
                return i;
            }
        }
        if (score < BaseScreen.limits[9]) {
            return -1;
        }
        return 9;
    }

    /**
     * Maps a signed value to 0 to 5: magnitudes under 107 give 0; values at or below -107 start
     * from 2 with the sign flipped; values at or above 107 start from 4. The magnitude is clamped
     * at 965, and 1 is added when it reaches 321. Example: 400 gives 4 + (293 / 214 = 1) = 5, and
     * -200 gives 2 + 0 = 2.
     */
    private static int steerFrame(int angle) {
        int frame = 0;
        if (angle < 107) {
            if (angle <= -107) {
                frame = 2;
                angle = -angle;
            }
        } else {
            frame = 4;
        }
        if (angle >= 965) {
            angle = 965;
        }
        if (angle >= 107) {
            int step = (angle - 107) / 214;
            if (step > 1) {
                step = 1;
            }
            return frame + step;
        }
        return frame;
    }

    /**
     * Clamps offset into [-halfRoadWidth + 4096, halfRoadWidth - 4096]; with halfRoadWidth 10000 the range is
     * -5904 to 5904.
     */
    private int clampOffset(final int offset) {
        if (offset <= this.halfRoadWidth - 4096) {
            if (offset < -this.halfRoadWidth + 4096) {
                return -this.halfRoadWidth + 4096;
            }
            return offset;
        } else {
            return this.halfRoadWidth - 4096;
        }
    }

    /**
     * A nonzero value is accepted only while the current magnitude is below 1024, so a large
     * velocity stays until it is zeroed; zero always resets it.
     */
    public final void setBounce(final int bounceOffset) {
        if (bounceOffset != 0) {
            if (-1024 < this.bounceOffset && this.bounceOffset < 1024) {
                this.bounceOffset = bounceOffset;
            }
        } else {
            this.bounceOffset = 0;
        }
    }

    public final void wakeLoop() {
        synchronized (this.pauseLock) {
            if (this.pauseState != 1) {
                if (this.pauseState != 3) {
                    this.pauseState = 0;
                    this.pauseLock.notifyAll();
                }
            } else {
                this.pauseState = 3;
            }
        }
    }

    /**
     * Records the pause time before flagging, pauses the active clip and ignores
     * IllegalStateException, so pausing never throws from the hideNotify path.
     */
    public final void pauseSound() {
        synchronized (this.pauseLock) {
            if (this.pauseStartTime == -1L) {
                this.pauseStartTime = System.currentTimeMillis();
            }
            if (BaseScreen.activeClip != -1) {
                try {
                    BaseScreen.clips[BaseScreen.activeClip].pause();
                } catch (IllegalStateException ex) {
                }
            }
            if (this.running && this.pauseState != 2) {
                this.pauseState = 1;
            }
        }
    }

    /**
     * Expected layout: a short giving the number of suffix chars, then for each language a UTF
     * name followed by a UTF suffix whose first two chars are copied. A count of 14 gives 7
     * languages. Errors are swallowed and may leave the tables partly filled.
     */
    public static void loadLanguageTable() {
        try {
            final DataInputStream in = FixedMath.openStream("/langs.utf8");
            try {
                final short suffixCount = in.readShort();
                FixedMath.languageNames = new char[suffixCount / 2][];
                FixedMath.languageSuffixes = new char[suffixCount];
                for (int i = 0; i < FixedMath.languageNames.length; ++i) {
                    FixedMath.languageNames[i] = in.readUTF().toCharArray();
                    System.arraycopy(in.readUTF().toCharArray(), 0, FixedMath.languageSuffixes, i * 2, 2);
                }
            } finally {
                in.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads record 1 of an existing store without creating one; it returns null when the store is
     * missing or any step fails, and the finally block closes the store.
     */
    public static byte[] loadRecord(final String name) {
        try {
            final RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Deleting the store first means the reopened store is normally empty, so the data goes in
     * through addRecord as record 1; setRecord covers a store that survived the delete. It returns
     * false on any failure.
     */
    private static boolean saveRecord(final byte[] data, final String name) {
        try {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception ex) {
            }
            final RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() != 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Only when settingsLoaded is set, it serializes saveSettings into store "b". It returns true only
     * if that store was written; the argument is not read.
     */
    public final boolean saveSettingsRecord(final int n) {
        boolean saved = false;
        if (this.settingsLoaded) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                try {
                    this.saveSettings(dataOutputStream);
                    dataOutputStream.flush();
                    saved = saveRecord(byteArrayOutputStream.toByteArray(), "b");
                } finally {
                    dataOutputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return saved;
    }

    /**
     * Serializes writeSaveData into store "a" only when n is at most 4 and progressLoaded is set; it returns
     * true only if the write succeeded.
     */
    public final boolean saveProgressRecord(final int n) {
        boolean saved = false;
        if (n <= 4 && this.progressLoaded) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            try {
                try {
                    this.writeSaveData(dataOutputStream);
                    dataOutputStream.flush();
                    saved = saveRecord(byteArrayOutputStream.toByteArray(), "a");
                } finally {
                    dataOutputStream.close();
                }
            } catch (Exception ex) {
            }
        }
        return saved;
    }

    /**
     * After delegating, it sets pendingCommand to -1, creates the command queue and a three-slot line
     * array, runs clearBuffers and queues three messages. Setting running last lets pauseSound flag
     * pauses only from then on.
     */
    public BaseScreen(final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6, final boolean b7, final boolean b8, final boolean b9, final boolean b10, final boolean b11, final boolean b12, final boolean b13, final boolean b14, final boolean b15, final boolean b16, final boolean b17, final boolean b18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        this.pendingCommand = -1;
        this.longestCode = 0;
        this.typedCodes = new Vector();
        this.lines = new char[3][];
        this.clearBuffers();
        this.registerCode("#7377");
        this.registerCode("#3767");
        this.registerCode("#2006");
        this.running = true;
    }

    /**
     * After delegating, it turns hardMode on and sets cursor to -1, the value readDemoCode later
     * replaces.
     */
    public BaseScreen(final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6, final boolean b7) {
        this(false, false, false, false, false, false);
        this.hardMode = true;
        this.cursor = -1;
    }

    protected void resetState() {
        this.changeState(0);
        this.debugMode = true;
        this.crashStateEntries = 0;
        this.drifting = false;
    }

    /**
     * resetCarPosition(0) needs steerAngles and carSpeeds, so allocateRacers must run first;
     * setBounce(0) takes the branch that always zeroes bounceOffset.
     */
    private void clearState() {
        this.markerWobble = 0;
        this.stepDistance = 0;
        this.resetCarPosition(0);
        this.gear = 0;
        this.focusIndex = 0;
        this.accelerating = true;
        this.dirty2 = false;
        this.animPhase = 0;
        BaseScreen.coasting = false;
        this.setBounce(0);
        this.dirty = false;
    }

    /**
     * After delegating, it allocates the four-entry frame bounds buffers.
     */
    public BaseScreen() {
        this(false);
        this.bounds = new int[4];
        this.playerBounds = new int[4];
    }

    public BaseScreen(final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6, final boolean b7, final boolean b8, final boolean b9, final boolean b10, final boolean b11, final boolean b12, final boolean b13, final boolean b14, final boolean b15, final boolean b16, final boolean b17, final boolean b18, final boolean b19, final boolean b20, final boolean b21, final boolean b22, final boolean b23) {
        this();
    }

    /**
     * Canvas callback that lets the loop resume through the pause handshake.
     */
    public final void showNotify() {
        this.wakeLoop();
    }

    /**
     * Canvas callback that pauses audio and flags the loop for pausing.
     */
    public final void hideNotify() {
        this.pauseSound();
    }

    public FixedMath getPlayerSprite() {
        return this.actor;
    }

    protected int getMarkerHeight() {
        return this.markerWobble;
    }

    /**
     * Returns stepDistance, which clearState zeroes together with markerWobble.
     */
    protected int getStepDistance() {
        return this.stepDistance;
    }

    protected int getMaxSpeed() {
        return this.maxSpeed;
    }

    /**
     * When several entries match, the last one wins. A missing property or no match leaves 0, the
     * same as a match at index 0. The result is also stored in cursor.
     */
    public final int readDemoCode() {
        String demoCode;
        try {
            demoCode = ((MIDlet) GameMidlet.instance).getAppProperty("C2M-Demo-Code");
        } catch (Throwable t) {
            demoCode = null;
        }
        this.cursor = 0;
        if (demoCode != null) {
            for (int i = 0; i < BaseScreen.demoCodes.length; ++i) {
                if (demoCode.compareTo(BaseScreen.demoCodes[i]) == 0) {
                    this.cursor = i;
                }
            }
        }
        return this.cursor;
    }

    /**
     * Acts only when slot is the active slot, and it clears activeClip even when there is no clip to
     * stop.
     */
    public static void stopSound(final int slot) {
        try {
            if (slot == BaseScreen.activeClip) {
                if (BaseScreen.clips != null && BaseScreen.clips[slot] != null && slot < BaseScreen.clips.length) {
                    BaseScreen.clips[slot].stop();
                }
                BaseScreen.activeClip = -1;
            }
        } catch (IllegalStateException ex) {
        }
    }

    /**
     * Plays only when hasFlag(1) and hasClip(slot) both hold. Stopping the active clip first keeps a
     * single clip playing, and activeClip is updated only after play returns without throwing.
     */
    public final void playSound(final int slot) {
        if (this.hasFlag(1) && hasClip(slot)) {
            try {
                if (hasClip(slot)) {
                    if (BaseScreen.activeClip != -1) {
                        stopSound(BaseScreen.activeClip);
                    }
                    BaseScreen.clips[slot].play(BaseScreen.clipLoops[slot], BaseScreen.clipVolumes[slot]);
                    BaseScreen.activeClip = slot;
                }
            } catch (IllegalStateException ex) {
            } catch (IllegalArgumentException ex) {
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Op codes: 1 returns the stored value times 20; 7 returns the loop count unless it holds the 255
     * marker; 8 stores -1 as 255, 0 as 1, and any other value as it is; 101 returns 1 only for the
     * active slot; 2 stores value / 20, so 1000 becomes 50. An out-of-range index, an unknown op or
     * an exception gives -1.
     */
    public static long soundControl(final int op, final int slot, final long value) {
        if (slot >= 0 && slot < BaseScreen.clipVolumes.length) {
            try {
                switch (op) {
                    case 1: {
                        return BaseScreen.clipVolumes[slot] * 20;
                    }
                    case 7: {
                        if (BaseScreen.clipLoops[slot] != 255) {
                            return BaseScreen.clipLoops[slot];
                        }
                        break;
                    }
                    case 8: {
                        if (value == -1L) {
                            BaseScreen.clipLoops[slot] = 255;
                        } else if (value == 0L) {
                            BaseScreen.clipLoops[slot] = 1;
                        } else {
                            BaseScreen.clipLoops[slot] = (int)value;
                        }
                        return -1L;
                    }
                    case 101: {
                        if (slot != BaseScreen.activeClip) {
                            return 0L;
                        }
                        return 1L;
                    }
                    case 2: {
                        BaseScreen.clipVolumes[slot] = (int)(value / 20L);
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return -1L;
    }

    /**
     * stopSound acts only on the active slot, so this loop stops at most one clip.
     */
    public final void stopAllSounds() {
        if (BaseScreen.clipVolumes != null) {
            for (int i = 0; i < BaseScreen.clipVolumes.length; ++i) {
                stopSound(i);
            }
        }
    }

    public final void resumeSound() {
        if (BaseScreen.activeClip != -1) {
            BaseScreen.clips[BaseScreen.activeClip].resume();
        }
    }

    /**
     * Demo mode stays on unless the property equals the expected key exactly; a failed property
     * read leaves it on. scrollbars gets 40 shorts, five records of 8.
     */
    public final void initialize() {
        this.activePage = new FixedMath(false);
        this.enableSound();
        this.activeScrollbar = -1;
        this.scrollbars = new short[5 * 8];
        this.demoMode = true;
        try {
            final String appProperty = ((MIDlet) GameMidlet.instance).getAppProperty("C2M-Demo");
            this.demoMode = !(appProperty != null && appProperty.compareTo("GP_Ms28eO27bT93aO12") == 0);
        } catch (Throwable t) {
        }
        this.hasSound = false;
        this.muted2 = false;
    }

    /**
     * A label index of -3 means no label, stored as a null label with index -2. The selection and
     * scroll indexes start at -1, and the text split through font goes into data[6].
     */
    public final void addItem(final int pageId, final int kind, final char[] title, final int primaryTarget, final int secondaryTarget, final char[] primaryLabel, final char[] secondaryLabel, final FixedMath font) {
        this.newPage = new FixedMath(false);
        this.newPage.getFlags()[0] = pageId;
        this.newPage.getFlags()[1] = kind;
        this.newPage.data[6] = ((title == null) ? null : this.wrapText(title, null, font));
        if (primaryTarget != -3) {
            this.newPage.setPrimaryLabel(primaryLabel, primaryTarget);
        } else {
            this.newPage.setPrimaryLabel(null, -2);
        }
        if (secondaryTarget != -3) {
            this.newPage.setSecondaryLabel(secondaryLabel, secondaryTarget);
        } else {
            this.newPage.setSecondaryLabel(null, -2);
        }
        this.newPage.select(-1);
        this.newPage.setScrollIndex(-1);
        this.newPage.refresh();
        this.newPage.data[7] = null;
    }

    /**
     * Example: "Hi $0, $$5" with args {"Bob"} becomes "Hi Bob, $5". If no placeholder is found, runStart
     * stays 0 and the original chars pass through unchanged. A digit beyond the argument count
     * throws.
     */
    public static char[][] formatText(final FixedMath font, char[] text, final int width, final char[][] args) {
        // replaces "$digit" placeholders with the matching argument and "$$" with a single '$'
        if (args != null && args.length > 0) {
            int i = 0;
            final int length = text.length;
            final StringBuffer sb = new StringBuffer();
            int pendingDollar = 0;
            int runStart = 0;
            while (i < length) {
                final char c = text[i];
                if (c != '$') {
                    if (pendingDollar != 0 && c >= '0' && c <= '9') {
                        final int run = i - 1 - runStart;
                        if (run != 0) {
                            sb.append(text, runStart, run);
                        }
                        runStart = i + 1;
                        sb.append(args[c - '0']);
                    }
                    pendingDollar = 0;
                } else {
                    if (pendingDollar != 0) {
                        final int run = i - runStart;
                        if (run != 0) {
                            sb.append(text, runStart, run);
                        }
                        runStart = i + 1;
                    }
                    pendingDollar = ((pendingDollar != 0) ? 0 : 1);
                }
                ++i;
            }
            if (runStart != 0) {
                final int run = length - runStart;
                if (run != 0) {
                    sb.append(text, runStart, run);
                }
                text = new char[sb.length()];
                sb.getChars(0, sb.length(), text, 0);
            }
        }
        return FixedMath.splitLines(font, text, width);
    }

    /**
     * The file name comes from inserting the two-char suffix of the current language before the
     * dot of "/text_.utf8", with language -1 falling back to entry 0. A bank is loaded only when
     * forced or not yet loaded.
     */
    public static void loadTextResource(final int bank, final boolean reload) {
        if (reload || !FixedMath.isTextLoaded(bank)) {
            String value = "/text_.utf8";
            if (FixedMath.languageSuffixes != null) {
                final int languageIndex = (FixedMath.language == -1) ? 0 : FixedMath.language;
                final StringBuffer sb = new StringBuffer("/text_.utf8");
                final int dot = "/text_.utf8".lastIndexOf(46);
                final char[] suffix = new char[2];
                suffix[0] = ((FixedMath.languageSuffixes != null) ? FixedMath.languageSuffixes[languageIndex << 1] : '\0');
                suffix[1] = ((FixedMath.languageSuffixes != null) ? FixedMath.languageSuffixes[(languageIndex << 1) + 1] : '\0');
                value = sb.insert(dot, suffix).toString();
            }
            final char[][] lines = FixedMath.loadText(value, bank);
            // textBanks is sized once, to one fewer than the number of bankOffsets entries, so bank
            // must be below that count.
            if (FixedMath.textBanks == null) {
                int length = 0;
                if (FixedMath.bankOffsets != null) {
                    length = FixedMath.bankOffsets.length - 1;
                }
                FixedMath.textBanks = new char[length][][];
            }
            FixedMath.textBanks[bank] = lines;
        }
    }

    /**
     * The label property for the current language takes precedence; the text resource is used only
     * when the property is absent or empty.
     */
    public final char[] getBuyLabel() {
        String s = ((MIDlet) GameMidlet.instance).getAppProperty(new StringBuffer().append("C2M-Label-").append(BaseScreen.languageCodes[FixedMath.language]).toString());
        if (s == null || s.length() == 0) {
            final char[] textLines = getText(65915);
            s = "";
            for (int i = 0; i < textLines.length; ++i) {
                s = new StringBuffer().append(s).append(textLines[i]).toString();
            }
            int index = s.indexOf(42);
            if (index != -1) {
                // the text is split at '*': the part after it is taken in demo mode, the part before it otherwise
                final int start = this.demoMode ? index + 1 : 0;
                if (this.demoMode) {
                    index = s.length();
                }
                final String part = s.substring(start, index);
                final char[] array = new char[part.length()];
                for (int j = 0; j < part.length(); ++j) {
                    array[j] = part.charAt(j);
                }
                return array;
            }
        }
        // Each backslash-u sequence is parsed as four hex digits and upper-cased. If its code
        // equals the low half of a buffer entry, it is swapped for that entry's high half; the
        // result is written over the backslash, and the five chars after it are deleted.
        if (s.indexOf("\\u") != -1) {
            int n = 0;
            final StringBuffer sb = new StringBuffer(s);
            final char[] value = new char[4];
            do {
                if (sb.charAt(n++) != '\\' || sb.charAt(n) != 'u') {
                    continue;
                }
                sb.getChars(n + 1, n + 5, value, 0);
                int n2 = Character.toUpperCase((char)Integer.parseInt(new String(value), 16));
                for (int k = 0; k < BaseScreen.buffer.length; ++k) {
                    if (n2 == (BaseScreen.buffer[k] & 0xFFFF)) {
                        n2 = BaseScreen.buffer[k] >>> 16;
                        break;
                    }
                }
                sb.setCharAt(n - 1, (char)n2);
                sb.delete(n, n + 5);
            } while (n < sb.length() - 1);
            s = sb.toString();
        }
        // The label is capped at 16 chars before it is upper-cased and copied into a char array.
        if (s.length() > 16) {
            s = s.substring(0, 16);
        }
        final String upperCase = s.toUpperCase();
        final char[] array3 = new char[upperCase.length()];
        for (int l = 0; l < upperCase.length(); ++l) {
            array3[l] = upperCase.charAt(l);
        }
        return array3;
    }

    /**
     * Wraps the text with the width held in newPage, so addItem must run first. pendingItems
     * then alternates wrapped lines and {itemId, action} pairs.
     */
    public final void addItem(final int pageId, final int itemId, final char[] text, final char[][] args, final int action, final FixedMath font, final boolean highlighted) {
        final char[][] lines = this.formatText(text, args, this.newPage.getFlags()[1], pageId, itemId, font, highlighted);
        if (this.pendingItems == null) {
            this.pendingItems = new Vector(2);
        }
        this.pendingItems.addElement(lines);
        this.pendingItems.addElement(new int[] {
            itemId, action
        });
    }

    /**
     * Advances to the next record, capped at 4, so later calls keep overwriting the fifth. Layout:
     * [1] = height / rowHeight, [2] = lineCount - [1], [3] = rowHeight, [4] = lineCount, and the rest are zeroed.
     * Example: height = 100, lineCount 30, rowHeight 4 gives [1] = 25 and [2] = 5. A zero rowHeight zeroes both,
     * which avoids a division by zero.
     */
    public final void addRows(final int height, final int lineCount, final int rowHeight, final int n2, final boolean b) {
        final int record = (this.activeScrollbar + 1 < 4) ? (this.activeScrollbar + 1) : 4;
        final int base = record << 3;
        this.activeScrollbar = record;
        if (rowHeight != 0) {
            this.scrollbars[base + 1] = (short)(height / rowHeight);
            this.scrollbars[base + 2] = (short)(lineCount - this.scrollbars[base + 1]);
        }
        else {
            this.scrollbars[base + 2] = 0;
            this.scrollbars[base + 1] = 0;
        }
        this.scrollbars[base + 3] = (short)rowHeight;
        this.scrollbars[base + 4] = (short)lineCount;
        this.scrollbars[base] = 0;
        this.scrollbars[base + 5] = 0;
        this.scrollbars[base + 7] = 0;
        this.scrollbars[base + 6] = 0;
    }

    /**
     * Counts '$' chars followed by a digit; stopping one char early keeps the lookahead in range.
     */
    public static final int countPlaceholders(final int textId) {
        final char[] text = getText(textId);
        int count = 0;
        for (int i = 0; i < text.length - 1; ++i) {
            if (text[i] == '$') {
                if ('0' <= text[i + 1] && text[i + 1] <= '9') {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Addition binds before the shift, so the three fields are summed in 12-bit fixed point and
     * their integer part is subtracted from screenOriginX, then sideBounceOffset's integer part is added.
     */
    public final int getOriginX() {
        return this.screenOriginX - (this.swayOffset + this.rollOffset + this.previousRollOffset >> 12) + (this.sideBounceOffset >> 12);
    }

    public final int getOriginY() {
        return this.screenOriginY + (this.bounceOffset >> 12);
    }

    /**
     * activeScrollbar must be at least 0, so addRows must run before this and the other segment
     * accessors.
     */
    public final int getFirstVisibleLine() {
        return this.scrollbars[this.activeScrollbar << 3];
    }

    public final int pageSize() {
        return this.scrollbars[(this.activeScrollbar << 3) + 1];
    }

    public final void setTop(final int line) {
        this.scrollbars[this.activeScrollbar << 3] = (short)line;
    }

    private void resetCarPosition(final int car) {
        this.steerAngles[car] = 0;
        this.carSpeeds[car] = 0;
    }

    /**
     * Sizes every per-car array to the given count. formationOffsets is static, so all instances share
     * the last allocation. overtakeStart -1 marks that no time is recorded.
     */
    protected void allocateRacers(final int racerCount) {
        this.racerCount = racerCount;
        this.carTypes = new int[this.racerCount];
        this.carPositions = new int[this.racerCount][2];
        this.lastPositions = new int[this.racerCount][2];
        this.steerAngles = new int[this.racerCount];
        this.carSpeeds = new int[this.racerCount];
        this.accelerations = new int[this.racerCount];
        this.topSpeeds = new int[this.racerCount];
        this.racerRanks = new short[this.racerCount];
        BaseScreen.formationOffsets = new int[this.racerCount];
        this.crashTimers = new int[this.racerCount];
        this.overtakeStart = -1L;
    }

    /**
     * The previous screen id is kept in previousScreenId before the page and its two texts are replaced.
     */
    public final synchronized void showScreen(final int screenId) {
        this.previousScreenId = this.activeScreenId;
        this.activeScreenId = screenId;
        this.pageTimer = 0L;
        this.modeTimer = 0L;
        this.activePage = this.prepareScreen(screenId);
        this.leftSoftKeyLabel = this.activePage.getPrimaryText();
        this.rightSoftKeyLabel = this.activePage.getSecondaryText();
    }

    public final void paintStage(final Graphics graphics) {
        this.drawObject(graphics, this.activePage, this.activeScreenId);
    }

    /**
     * Reads the second half of a 6-entry row: column 1 to 3 selects columns 3 to 5, so row = 2 and column
     * = 1 reads index 15.
     */
    public static int interpolate(final int row, final int column) {
        if (row * 6 + 3 + column - 1 >= BaseScreen.collisionData.length) return 0; // hidden table read empty
        return BaseScreen.collisionData[row * 6 + 3 + column - 1];
    }

    /**
     * Reads the given column of the given row, for example index 14 for row = 2 and column = 2.
     */
    public static int unpack(final int row, final int column) {
        if (row * 6 + column >= BaseScreen.collisionData.length) return 0; // hidden table read empty
        return BaseScreen.collisionData[row * 6 + column];
    }

    public static int lookupKernel(final int row, final int column) {
        if (row * 7 + column >= BaseScreen.curveSteps.length) return 0; // hidden table read empty
        return BaseScreen.curveSteps[row * 7 + column];
    }

    /**
     * Maps x from 0 to viewSize onto -7 to 7 in 12-bit fixed point (28672 is 7 << 12), scales
     * it by depth / 7 through FixedMath.mulFixed, and adds cameraX. With viewSize 240, x = 120 gives a
     * factor of 0 and returns cameraX.
     */
    public static final int worldToScreenX(final int x, final int depth) {
        return FixedMath.mulFixed((x * 14 << 12) / BaseScreen.viewSize - 28672, depth / 7) + BaseScreen.cameraX;
    }

    /**
     * Same mapping as worldToScreenX with y mirrored to viewSize - y, offset by horizonY.
     */
    public static final int worldToScreenY(final int y, final int depth) {
        return FixedMath.mulFixed(((BaseScreen.viewSize - y) * 14 << 12) / BaseScreen.viewSize - 28672, depth / 7) + BaseScreen.horizonY;
    }

    /**
     * The factor is zero when row sits at the middle of viewSize, and then -1 is returned instead
     * of dividing.
     */
    protected static final int rowToDepth(final int row, final int n2) {
        final int factor = (BaseScreen.viewSize - row << 12) * 14 / BaseScreen.viewSize - 28672;
        if (factor != 0) {
            return FixedMath.divFixed(7 * (0 - BaseScreen.horizonY), factor);
        }
        return -1;
    }

    /**
     * With viewSize 240, x = cameraX gives 120, the centre, and x - cameraX = depth gives 240; a
     * zero depth returns the centre.
     */
    public static final int projectX(final int x, final int depth) {
        if (depth != 0) {
            return (BaseScreen.viewSize * (x - BaseScreen.cameraX) / depth >> 1) + (BaseScreen.viewSize >> 1);
        }
        return BaseScreen.viewSize / 2;
    }

    /**
     * Subtracting from the centre makes larger values map lower: with viewSize 240, y -
     * horizonY = depth gives 0. A zero depth returns 0.
     */
    public static final int projectY(final int y, final int depth) {
        if (depth != 0) {
            return (BaseScreen.viewSize >> 1) - (BaseScreen.viewSize * (y - BaseScreen.horizonY) / depth >> 1);
        }
        return 0;
    }

    /**
     * Scale at depth against referenceDepth in 12-bit fixed point: 4096 at the same depth, 2048 at twice it.
     */
    public static final int scaleAtDepth(final int referenceDepth, final int depth) {
        return FixedMath.divFixed(referenceDepth, depth);
    }

    public static char[] getText(final int id) {
        // the high 16 bits select the text bank, the low 16 bits the line id
        if (id >= 0) {
            final int bank = id >>> 16;
            final int line = (id & 0xFFFF) - FixedMath.bankOffsets[bank];
            final char[][] lines = FixedMath.textBanks[bank];
            if (line >= 0 && line < lines.length) {
                return lines[line];
            }
        }
        return null;
    }

/*
 * Abstract game screen canvas that keeps game state in static and instance fields and provides
 * helpers for text entry, key tracking, stepped values, car slot setup and motion, difficulty
 * scoring and drawing. keyPressed maps key codes through setKeyState into per-key bytes in
 * inBuffer, which checkFlagSet, anyKeyPressed and releaseAllKeys later read and mark. scrollbars holds
 * records of eight shorts, and activeScrollbar selects the current record. Slot arrays such as
 * carPositions, carTypes, steerAngles and racerSprites are indexed from 0 to racerCount - 1. initSlots
 * fills them, and releaseSlots drops them.
 */
    private void appendChar(char ch) {
        // maxTextLength is the maximum text length. With maxTextLength 3, "ab" becomes "abc", and any
        // later call leaves it unchanged.
        if (textChars.length >= maxTextLength) return;
        // The array grows by exactly one element on every append, so textChars.length is always
        // the true text length.
        char[] temp = new char[textChars.length + 1];
        System.arraycopy(textChars, 0, temp, 0, textChars.length);
        temp[textChars.length] = ch;
        textChars = temp;
    }

    public final boolean deleteChar() {
        // On empty text this returns false and leaves the buffers and the character counters as
        // they are.
        if (textChars.length != 0) {
            char[] temp = new char[textChars.length - 1];
            System.arraycopy(textChars, 0, temp, 0, textChars.length - 1);
            textChars = temp;
            clearBuffers();
            // After a deletion the character cycling restarts: charIndex goes back to 0 and
            // charGroup to -1.
            charIndex = 0;
            charGroup = -1;
            return true;
        }
        return false;
    }

    public final boolean atScrollBottom() {
        if (activeScrollbar != -1) {
            // Each record is eight shorts. Offset 0 is the value, 1 the step and 4 the limit.
            // Example: value 5, step 2 and limit 10 give 5 < 8, so the result is false.
            int i = activeScrollbar << 3;
            if (scrollbars[i] < scrollbars[i + 4] - scrollbars[i + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean atScrollTop() {
        if (activeScrollbar != -1) {
            int i = activeScrollbar << 3;
            // Returns false while the current value is above zero, and true when no record is
            // active.
            if (scrollbars[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public final boolean isBufferFull() {
        if (!charPending) {
            // Without a pending character this is full once the length reaches maxTextLength. With
            // one it always reports full.
            return !(textChars.length < maxTextLength);
        }
        return true;
    }

    public static boolean hasClip(int index) {
        // The index must be inside clips, otherwise the array access throws.
        if (clips[index] == null) return false;
        return true;
    }

    public final boolean hasFlag(int flag) {
        // The test is on a positive masked value. A result whose sign bit is set counts as false.
        return (optionFlags & flag) > 0;
    }

    private int skillLevel() {
        // Picks the level for the current mode. It is used as an index into speedMap in initSlots
        // and as a column of enemyRows, so it must stay inside those bounds.
        return hardMode ? hardSkillLevel : normalSkillLevel;
    }

    protected int behindCarLateral() {
        // Returns the x of the slot at behindCar only when there is more than one slot, that
        // slot's type is 3 and behindCarState is 0. Otherwise it returns the sentinel -40961.
        if (racerCount > 1 && behindCar >= 0 && carTypes[behindCar] == 3 && behindCarState == 0) return carPositions[behindCar][0];
        return -40961;
    }

    private int currentGradeValue() {
        int rowCount = enemyRows.length;
        if (enemyRows[rowCount - 1].length <= skillLevel()) return 0; // hidden table read empty
        short lastRow = enemyRows[rowCount - 1][skillLevel()];
        // covered is racerCount rounded down to a multiple of rowCount. Example: rowCount 4 and
        // racerCount 10 give covered 8, so each row covers two ids. Id 5 maps to row 2, and id 9 falls
        // back to the last row.
        int covered = racerCount - racerCount % rowCount;
        if (racerRanks[0] < covered) {
            return enemyRows[racerRanks[0] / (covered / rowCount)][skillLevel()];
        }
        return lastRow;
    }

    public int findSlot(int rank, boolean behind, boolean force) {
        // A rank equal to slot 0's own rank is moved one step, down when behind is true and up
        // otherwise, so the search skips slot 0 itself.
        if (rank == racerRanks[0]) {
            if (behind) {
                rank--;
            } else {
                rank++;
            }
        }
        // Searches only slots 1 and up and returns the first match, or -1 when none matches.
        for (int i = 1; i < racerCount; i++) if (racerRanks[i] == rank) return i;

        return -1;
    }

    protected void shiftHistory() {
        // Shifts entries toward the end and drops the oldest, so the history has a fixed length.
        for (int i = pastRanks.length - 1; i >= 1; i--) pastRanks[i] = pastRanks[i - 1];

        // Grades above 3 are stored as 3, which updateSkill scores as the lowest grade.
        if (racerRanks[0] <= 3) pastRanks[0] = racerRanks[0];
        else pastRanks[0] = 3;
        // Snapshots the current levels. updateSkill later limits each level to one step away from
        // these values.
        previousHardSkillLevel = hardSkillLevel;
        previousNormalSkillLevel = normalSkillLevel;
    }

    protected void ensureHistory() {
        // Copies frameBuffer only once, while the history is still null. Later calls keep the
        // history that already exists.
        if (pastRanks == null) {
            pastRanks = new short[frameBuffer.length];
            for (int i = 0; i < frameBuffer.length; i++) pastRanks[i] = frameBuffer[i];

        }
    }

    protected void initSlots() {
        short speedMap[] = { 0, 2, 4, 5, 6, 7 };
        // formationSpan must be set before the loop below, because initSlot divides it into per-slot
        // steps.
        spacingCountdown = 20000;
        formationSpan = 4300800;
        // The level must be in 0..5 to index speedMap. Example: level 3 gives holdBackPercent 95.
        holdBackPercent = 90 + speedMap[skillLevel()];
        // Slot 0 is skipped, and every other slot starts as type 0. The loop runs only when
        // racerCount > 1, so initSlot's division by racerCount - 1 never sees zero.
        for (int i = 1; i < racerCount; i++) initSlot(0, i);

        if (racerCount > 1) {
            formationY = carPositions[racerCount - 2][1];
            // Splits 307200 evenly across the other slots. Example: racerCount 5 gives 76800.
            formationPace = 307200 / (racerCount - 1);
        }
    }

    protected void releaseSlots() {
        // Drops references slot by slot and then the shared arrays. These arrays must be allocated
        // again before initSlots or initSlot run.
        for (int i = 0; i < racerCount; i++) {
            racerSprites[i] = null;
            carPositions[i] = null;
            lastPositions[i] = null;
        }

        carSpeeds = null;
        carTypes = null;
        steerAngles = null;
        accelerations = null;
        topSpeeds = null;
        formationOffsets = null;
        crashTimers = null;
        actor = null;
        for (int j = 0; j < 6; j++) particlePoints[j] = null;

    }

    public final void releaseAllKeys() {
        // Only entries that are already nonzero get bit 2, so keys that are not down stay at zero.
        synchronized (lock) {
            for (int i = 0; i < 23; i++) if (inBuffer[i] != 0) inBuffer[i] = (byte) (inBuffer[i] | 2);
        }
    }

    private void onSlide(int dir) {
        // The target is +40960 for a positive dir and -40960 otherwise, including dir 0. It is
        // measured against slot 0's x.
        int carTargetScaled = (dir > 0 ? 1 : -1) * 40960;
        int delta = carTargetScaled - carPositions[0][0];
        int maxDelta = FixedMath.mulDiv(scaleY(163840), delta, 81920);
        setRollTarget(maxDelta);
    }

    private int computeSwerveTarget(int slot, int step, boolean reverse, int scale) {
        int dir = !reverse ? 1 : -1;
        // The returned position is computed from x before the lateral offset below is added, and
        // it is not written back.
        int xforward = clampOffset(carPositions[slot][0] + dir * scale);
        // Integer arithmetic makes the phase move 343 per call, with a sign that follows dir.
        steerAngles[slot] += dir * 343980 / 1000;
        int lateralOffset = FixedMath.mulFixed(step, FixedMath.sinFixed(steerAngles[slot]));
        // An offset past carHalfWidth is not clamped to the edge. It is set to half the width on
        // the same side.
        if (lateralOffset < -carHalfWidth) lateralOffset = -carHalfWidth / 2;
        else if (lateralOffset > carHalfWidth) lateralOffset = carHalfWidth / 2;
        carPositions[slot][0] += lateralOffset;
        return xforward;
    }

    private void clampSlot(int slot, int lane, boolean steering) {
        if (steering) {
            // The phase clamp to plus or minus 428 applies only when the parameter steering is
            // true.
            if (steerAngles[slot] > 428) steerAngles[slot] = 428;
            else if (steerAngles[slot] < -428) steerAngles[slot] = -428;
        }
        // x always stays at least 4096 inside plus or minus halfRoadWidth.
        if (carPositions[slot][0] > halfRoadWidth - 4096) carPositions[slot][0] = halfRoadWidth - 4096;
        else if (carPositions[slot][0] < -halfRoadWidth + 4096) carPositions[slot][0] = -halfRoadWidth + 4096;
    }

    protected void clampSteer(int slot, int margin) {
        // Narrows the phase range by the margin value. Example: margin 72 limits the
        // phase to plus or minus 1000.
        if (steerAngles[slot] > 1072 - margin) steerAngles[slot] = 1072 - margin;
        if (steerAngles[slot] < -1072 + margin) steerAngles[slot] = -1072 + margin;
    }

    public final void setSoundOn(int flag, boolean on) {
        // Sets or clears bits 0x11 of optionFlags as a pair, then stops all sounds.
        if (on) optionFlags |= 0x11;
        else optionFlags &= ~0x11;
        stopAllSounds();
    }

    public final boolean anyKeyPressed(int mask) {
        boolean res = false;
        // Walks the mask from its lowest bit up and passes each set bit's position to checkFlagSet
        // as an index. Example: 0x10100 checks indices 8 and 16. There is no early exit, so every
        // set bit is checked.
        for (int key = 0; mask != 0; key++) {
            if ((mask & 1) == 1 && checkFlagSet(key)) res = true;
            mask >>>= 1;
        }

        return res;
    }

    /** Race input: a key counts for as long as it is held (anyCanTrigger), not only in its first frame. */
    public final boolean isKeyDown(int mask) {
        return anyCanTrigger(mask);
    }

    public final boolean anyCanTrigger(int mask) {
        boolean res = false;
        for (int key = 0; mask != 0L; key++) {
            if ((mask & 1L) == 1L) {
                // A key counts when its flag byte is not exactly 7 and has bit 4 or bit 1 set.
                // Only keyFlags is read here.
                boolean active = keyFlags[key] != 7 && ((keyFlags[key] & 4) != 0 || (keyFlags[key] & 1) != 0);
                if (active) res = true;
            }
            mask >>>= 1;
        }

        return res;
    }

    public final boolean checkFlagSet(int key) {
        // bit 0x8000000 selects the raw key buffer instead of the key flags
        int raw = (key & 0x8000000) != 0 ? 1 : 0;
        // The recursive call below receives the index with the selector bit cleared, so it reads
        // keyFlags. A key active there wins before inBuffer is looked at.
        key &= 0xf7ffffff;
        byte map[] = raw != 0 ? inBuffer : keyFlags;
        if (raw != 0 && checkFlagSet(key))
            return true;
        boolean result = (map[key] & 1) != 0 && (map[key] & 4) == 0;
        if (raw != 0 && result)
            inBuffer[key] = (byte) (inBuffer[key] | 2);
        return result;
    }

    public static void drawFrame(Graphics graphics, int x, int y, int w, int h, boolean fullBorder) {
        // Resets the clip to the whole 240 by 320 area first, so a clip left by earlier drawing
        // cannot cut the frame. setColor uses only the low 24 bits of each colour.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xff1a1a1a);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(0xffe5e5e5);
        if (fullBorder) {
            // When fullBorder is true, a 2-pixel light border goes inside all four edges. Otherwise
            // only top and bottom bands are drawn across the full width.
            graphics.fillRect(x + 1, y + 1, w - 2, 2);
            graphics.fillRect(x + 1, (y + h - 1) - 2, w - 2, 2);
            graphics.fillRect(x + 1, y + 1, 2, h - 2);
            graphics.fillRect((x + w - 1) - 2, y + 1, 2, h - 2);
        } else {
            graphics.fillRect(x, y + 1, w, 2);
            graphics.fillRect(x, (y + h - 1) - 2, w, 2);
        }
    }

    public static void drawGradient(Graphics graphics, int x1, int y1, int x2, int y2, int topColor, int bottomColor, boolean torch) {
        // Each channel is held shifted left by 8, so the per-band increments keep a fractional
        // part. Example: red rising from 0 to 0xff steps by 3264, giving 255 after 20 bands.
        int green = (topColor & 0xff00);
        int red = (topColor & 0xff0000) >> 8;
        int blue = (topColor & 0xff) << 8;
        int targetRed = (bottomColor & 0xff0000) >> 8;
        int targetGreen = (bottomColor & 0xff00);
        int targetBlue = (bottomColor & 0xff) << 8;
        int bands = 20;
        int redStep = (targetRed - red) / bands;
        int greenStep = (targetGreen - green) / bands;
        int blueStep = (targetBlue - blue) / bands;
        int iy = y1;
        // Fills full-width 2-pixel bands from y1 down to row 279.
        for (; iy < 279; iy += 2) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            green += greenStep;
            blue += blueStep;
            graphics.fillRect(0, iy, 240, 2);
            red += redStep;
        }

        // When the bands end exactly on row 279, which happens when y1 is odd, one more 1-pixel
        // line fills that row.
        if (iy == 279) {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(0, iy, 240, 1);
        }
    }

    public final synchronized void paint(Graphics graphics) {
        paintScreen(graphics);
        // After the screen content is drawn, up to three text lines are overlaid at the top left.
        if ((lines[0] != null || lines[2] != null) && readoutFont != null) {
            int textWidth = 0;
            graphics.setClip(0, 0, 240, 320);
            int rowHeight = readoutFont.getHeight() + 1;
            int rowY = 0;
            // Each line sits on a magenta box as wide as its text. A null line draws nothing but
            // still takes up its row. The anchor 20 is TOP | LEFT.
            for (int index = 0; index < 3; index++) {
                char line[] = lines[index];
                if (line != null) {
                    textWidth = readoutFont.charsWidth(line, 0, line.length);
                    graphics.setColor(0xff00ff);
                    graphics.fillRect(0, rowY, textWidth, rowHeight);
                    graphics.setColor(0);
                    readoutFont.drawChars(graphics, line, 0, line.length, 0, rowY, 20);
                }
                rowY += rowHeight;
            }

        }
    }

    protected void drawBehindMarker(Graphics graphics, int x, int y) {
        int w = scaleX(8);
        int h = scaleX(8);
        int gap = scaleX(4);
        graphics.setColor(0xffffff);
        // The label text comes from riderIds for the slot at behindCar.
        int riderId = riderIds[behindCar];
        // A target off the left edge puts the text at x 0 with a triangle pointing left. A target
        // off the right edge puts the text flush with x 240 and a triangle pointing right.
        // Otherwise the text sits above a triangle pointing down at x.
        if (x < 0) {
            getLabelFont().drawText(graphics, getText(lookupKernel(riderId, 6)), 0, y - h - gap, 6);
            FixedMath.fillTriangle(graphics, 0 + w, y - h, 0 + w, y + h, 0, y);
        } else if (x > 240) {
            char text[] = getText(lookupKernel(riderId, 6));
            int textX = 240 - getLabelFont().stringWidth(text);
            getLabelFont().drawText(graphics, text, textX, y - h - gap, 6);
            FixedMath.fillTriangle(graphics, textX, y - h, textX, y + h, textX + w, y);
        } else {
            getLabelFont().drawText(graphics, getText(lookupKernel(riderId, 6)), x - w, y - h, 6);
            FixedMath.fillTriangle(graphics, x - w, y, x + w, y, x, y + h);
        }
    }

    protected void drawRacer(Graphics graphics, int slot, int x, int y, int depth) {
        racerSprites[slot].paintSprite(graphics, x, y, depth);
        // Only the slot at aheadCar gets a label, and only while it is less than 163840 ahead of
        // slot 0 in y.
        if (slot == aheadCar && carPositions[slot][1] - carPositions[0][1] < 163840) {
            // bounds is reused as a scratch buffer. Entry 2 is the width and entry 3 the
            // height, used to centre the label above the frame.
            bounds = racerSprites[slot].getFrameBounds(racerSprites[slot].getFlags()[2], bounds, depth);
            int labelX = x - bounds[2] / 2;
            int labelY = y - 2 - bounds[3];
            FixedMath font = getLabelFont();
            int textId = lookupKernel(riderIds[aheadCar], 6);
            char text[] = getText(textId);
            font.drawText(graphics, text, labelX, labelY, 6);
        }
    }

    protected void drawPlayer(Graphics graphics, int x, int y) {
        // Besides debugMode or a slot 0 of type 5, the actor is drawn when the low three bits of
        // playerBlinkCounter are 0 to 4, which is five of every eight values.
        boolean blinkOn = (playerBlinkCounter & 7) <= 4;
        if (debugMode || carTypes[0] == 5 || blinkOn) {
            actor.paintSprite(graphics, x, y, 0);
            if (hasIconSet() && isFinished()) {
                FixedMath icon = getIconSet();
                int space = scale(5);
                icon.getFrameRect(1, bounds);
                racerSprites[0].getFrameBounds(1, playerBounds, 0);
                // The icon frame is centred on x and placed above the actor and icon
                // bounds, with a scaled gap between them.
                int slotX = x - bounds[2] / 2;
                if (isIconBlinkOn()) {
                    icon.drawFrame(graphics, 1, -1, slotX, y - (playerBounds[3] + bounds[3]) - space);
                }
            }
        }
    }

    private void dispatchAction() {
        // While key index 5 is active, states 3 and 4 in slot 1 of the page state ignore the
        // action.
        if (checkFlagSet(5) && (activePage.getFlags()[1] == 3 || activePage.getFlags()[1] == 4)) return;
        // The action comes from the int table in data[3], indexed by slot 2 of the state. -1
        // attaches an item, -4 does nothing, and any other value is a screen to show.
        int action = ((int[]) activePage.data[3])[activePage.getFlags()[2]];
        if (action == -1) handleInput(activePage, activeScreenId);
        else if (action == -4) return;
        else showScreen(action);
    }

    public final void keyPressed(int keyCode) {
        // Pound starts a new typed sequence.
        if (keyCode == KEY_POUND) pendingText = new StringBuffer();
        // Operator precedence means digits are appended only while the text is shorter than
        // longestCode, but star and pound are always appended. Any other key abandons the sequence.
        if (pendingText != null) if (pendingText.length() < longestCode && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            pendingText.append((char) keyCode);
            // When the typed text equals an entry of typedCodes, that entry's position goes into
            // pendingCommand and the sequence ends.
            int found = typedCodes.indexOf(pendingText.toString());
            if (found != -1) {
                pendingText = null;
                pendingCommand = found;
            }
        } else pendingText = null;
        System.currentTimeMillis();
        setKeyState(keyCode, 1);
    }

    public final void setSway(int direction) {
        // Direction 0 only sets swayEasing and leaves the previous swayOffset in place.
        swayEasing = direction == 0;
        if (!swayEasing) swayOffset = direction;
    }

    public final void setRollTarget(int delta) {
        rollTarget = delta;
        driftActive = rollTarget != 0;
        if (driftActive) {
            // For a nonzero delta, the old rollOffset is kept in previousRollOffset and rollOffset becomes plus
            // or minus 20480 with the sign of delta.
            previousRollOffset = rollOffset;
            rollOffset = delta <= 0 ? -20480 : 20480;
        }
    }

    private void setKeyState(int keyCode, int state) {
        int index;
        // Digit keys map to indices 0 to 9, star to 10 and pound to 11. The negative key codes map
        // to 14 to 22. Indices 12 and 13 are never produced, and unknown codes give -1 and are
        // ignored.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            index = keyCode - KEY_NUM0;
        } else {
            switch (keyCode) {
                case KEY_STAR:
                    index = 10;
                    break;

                case KEY_POUND:
                    index = 11;
                    break;

                case -1:
                    index = 15;
                    break;

                case -2:
                    index = 16;
                    break;

                case -3:
                    index = 17;
                    break;

                case -4:
                    index = 18;
                    break;

                case -5:
                    index = 14;
                    break;

                case -6:
                    index = 21;
                    break;

                case -7:
                    index = 22;
                    break;

                case -8:
                    index = 19;
                    break;

                case -11:
                    index = 20;
                    break;

                default:
                    index = -1;
                    break;
            }
        }
        synchronized (lock) {
            if (index != -1) {
                // A press (state 1) overwrites the entry and clears its other bits. Any other
                // state is ORed in only when the entry is already nonzero, so it never attaches to
                // a key that is up.
                if (state == 1) {
                    inBuffer[index] = (byte) state;
                } else if (inBuffer[index] != 0) inBuffer[index] = (byte) (inBuffer[index] | state);
            }
        }
    }

    protected void updateSkill() {
        int sum = 0;
        int historyLength = pastRanks.length;
        int firstPlaces, secondPlaces, thirdPlaces, lowerPlaces;
        firstPlaces = secondPlaces = thirdPlaces = lowerPlaces = 0;
        for (int i = 0; i < pastRanks.length; i++) {
            if (pastRanks[i] == 0) firstPlaces++;
            else if (pastRanks[i] == 1) secondPlaces++;
            else if (pastRanks[i] == 2) thirdPlaces++;
            else lowerPlaces++;
        }

        // Weighted mean over the history, with grade 0 worth 400, grade 1 worth 200, grade 2 worth
        // 100 and any other grade -200. Example: {0,0,1,3} gives (800 + 200 - 200) / 4 = 200,
        // which adds 30. The history must not be empty.
        sum = (400 * firstPlaces + 200 * secondPlaces + 100 * thirdPlaces - 200 * lowerPlaces) / historyLength;
        int scoreAdd;
        if (sum >= 205) {
            if (!hardMode) scoreAdd = 87;
            else scoreAdd = 70;
        } else if (sum >= 155) scoreAdd = 30;
        else if (sum >= 115) scoreAdd = 25;
        else if (sum >= 80) {
            if (!hardMode) scoreAdd = -13;
            else scoreAdd = -40;
        } else if (hardMode) scoreAdd = -70;
        else scoreAdd = -23;
        // Normal mode accumulates into normalSkillScore with a floor of 200. Hard mode accumulates into
        // hardSkillScore with a floor of 0. Both are capped at 499, so level = score / 100 stays within
        // 2..4 or 0..4.
        if (!hardMode) {
            normalSkillScore += scoreAdd;
            if (normalSkillScore < 200) normalSkillScore = 200;
        } else {
            hardSkillScore += scoreAdd;
            if (hardSkillScore < 0) hardSkillScore = 0;
        }

        if (!hardMode) {
            if (normalSkillScore >= 500) normalSkillScore = 499;
            normalSkillLevel = normalSkillScore / 100;
        } else {
            if (hardSkillScore >= 500) hardSkillScore = 499;
            hardSkillLevel = hardSkillScore / 100;
        }
        if (isChampionship()) {
            int delta = 0;
            int diff = 0;
            if (getChampionshipPosition() != 0) diff = getPlayerPoints() - getChampionshipPoints()[getChampionshipLeaders()[0]];
            else diff = getPlayerPoints() - getChampionshipPoints()[getChampionshipLeaders()[1]];
            // The nested tests give these deltas: diff below -40 gives -3, -40 to -31 gives -2,
            // -30 to -21 gives -1, -20 to 9 gives 0, 10 to 14 gives 1, 15 to 19 gives 2, and 20 or
            // more gives 3.
            if (diff >= -40) if (diff >= -30) if (diff >= -20) if (diff >= 10) if (diff >= 15) if (diff < 20) delta = 2;
            else delta = 3;
            else delta = 1;
            else delta = 0;
            else delta = -1;
            else delta = -2;
            else delta = -3;
            if (hardMode) {
                hardSkillLevel += delta;
                if (hardSkillLevel < 0) hardSkillLevel = 0;
                else if (hardSkillLevel > 4) hardSkillLevel = 4;
            } else {
                normalSkillLevel += delta;
                if (normalSkillLevel < 2) normalSkillLevel = 2;
                else if (normalSkillLevel > 4) normalSkillLevel = 4;
            }
        }
        if (hardMode) {
            // The result moves at most one step from the level snapshotted in shiftHistory. The
            // score itself is not pulled back to match.
            if (hardSkillLevel != previousHardSkillLevel) if (hardSkillLevel > previousHardSkillLevel) hardSkillLevel = previousHardSkillLevel + 1;
            else hardSkillLevel = previousHardSkillLevel - 1;
            if (hardSkillLevel < 0) hardSkillLevel = 0;
            else if (hardSkillLevel > 4) hardSkillLevel = 4;
        } else {
            if (normalSkillLevel != previousNormalSkillLevel) if (normalSkillLevel > previousNormalSkillLevel) normalSkillLevel = previousNormalSkillLevel + 1;
            else normalSkillLevel = previousNormalSkillLevel - 1;
            if (normalSkillLevel < 2) normalSkillLevel = 2;
            else if (normalSkillLevel > 4) normalSkillLevel = 4;
        }
    }

    public final void scrollPageDown() {
        // There is no check that activeScrollbar is not -1 here. The value rises by step but stays
        // within limit - step. Example: value 5, step 2 and limit 10 give 7, then 8, then stay at
        // 8. Offset 5 keeps the previous value.
        final int i = activeScrollbar << 3;
        short limit = scrollbars[i + 4];
        short step = scrollbars[i + 1];
        short value = scrollbars[i];
        short next = value;
        if (value < limit - step) {
            next = (short) Math.min(value + step, limit - step);
        }
        scrollbars[i + 5] = value;
        scrollbars[i] = next;
    }

    public final void stepScrollbar() {
        if (activeScrollbar != -1) {
            final int i = activeScrollbar << 3;
            // Offset 6 chooses between two sets of key masks, offset 2 is the upper target for
            // single steps, and offset 7 enables the stepped jump.
            boolean altKeys = scrollbars[i + 6] == 1;
            short value = scrollbars[i];
            short target = scrollbars[i + 2];
            short last = scrollbars[i + 5];
            short limit = scrollbars[i + 4];
            short step = scrollbars[i + 1];
            boolean jumpEnabled = scrollbars[i + 7] == 1;
            int mask;
            // The masks are bit positions used as key indices. For example, 0x40040 checks indices
            // 6 and 18.
            if (altKeys) mask = 0x40040;
            else mask = 0x10100;
            short next;
            // The first match wins. An increase moves up by 1 toward the target, a decrease moves
            // down by 1 to no less than 0, and a jump moves up by step to at most limit - 1. In
            // each of these the old value is recorded as the previous one.
            if (anyKeyPressed(mask)) {
                if (value < target) next = (short) Math.min(value + 1, target);
                else next = value;
            } else if (anyKeyPressed(altKeys ? 131088 : 32772)) {
                next = (short) Math.max(value - 1, 0);
            } else if (jumpEnabled && anyKeyPressed(16416)) {
                if (value < limit - step) next = (short) Math.min(value + step, limit - 1);
                else next = value;
            } else {
                // nothing pressed: keep the value and the previous one
                next = value;
                value = last;
            }
            scrollbars[i + 5] = value;
            scrollbars[i] = next;
        }
    }

    protected void initSlot(int type, int car) {
        carTypes[car] = type;
        int ahead = racerCount - 1;
        switch (type) {
            case 0:
                int grid[] = getGridPositions();
                // The speed percentage is 95 plus the level. For example, level 2 puts
                // topSpeeds at 97% of baseTopSpeed.
                int speedPct = 95 + skillLevel();
                int index = getGridSlot(car);
                racerRanks[car] = (short) index;
                // The grid positions hold x,y pairs. The slot's index picks pair index * 2.
                carPositions[car][0] = grid[index << 1];
                carPositions[car][1] = grid[(index << 1) + 1];
                resetCarPosition(car);
                // Acceleration falls with index: below 6 it is the full acceleration, 6 to 8 is 90%, 9 to
                // 12 is 80%, and 13 or more is 75%.
                if (racerRanks[car] >= 6) if (racerRanks[car] >= 9) if (racerRanks[car] < 13) accelerations[car] = acceleration * 80 / 100;
                else accelerations[car] = acceleration * 75 / 100;
                else accelerations[car] = acceleration * 90 / 100;
                else accelerations[car] = acceleration;
                topSpeeds[car] = speedPct * baseTopSpeed / 100;
                int step = formationSpan / ahead;
                // Lower indices get larger steps. Example: formationSpan 4300800 and racerCount 5
                // give step 1075200, so index 1 gets 4300800 plus a random term from
                // FixedMath.random(0, step).
                formationOffsets[car] = step * (1 + ahead - index) + FixedMath.random(0, step);
                racerSprites[car].setAnimation(1, 1, 0, true);
                break;

            case 1:
                // Types 1 and 3 restart the phase at 0. Type 5 restarts its counter instead. Any
                // other type only records the type.
                steerAngles[car] = 0;
                racerSprites[car].setAnimation(0, 1, 0, true);
                break;

            case 3:
                steerAngles[car] = 0;
                break;

            case 5:
                crashTimers[car] = 0;
                racerSprites[car].setAnimation(0, 0, 0, true);
                break;
        }
    }

/*
 * Runs a fixed-period game loop on its own thread: each frame it snapshots buffered key bytes
 * under a lock, ticks, repaints and sleeps out the rest of a 140 ms period, and it can block on
 * pauseLock when another thread sets pauseState. Between frames it keeps an optional readout of
 * frames per second and memory in lines. changeState moves the race through numbered states held
 * in carTypes[0], and entering state 6 awards placement points through addBonus. tickMenu edits
 * the active page's selection or typed text from pressed keys, then fires the page's two timed
 * callbacks. initLevel allocates per-participant sprites for level 6, loads shared ones for levels
 * 7 to 20, and in level 21 derives stats from the score thresholds and builds particlePoints.
 */
    /**
     * The state is stored before the switch, so a nested call overwrites it: entering 2 ends with
     * carTypes[0] at 4 or 3. States 3 and 4 change nothing else here.
     */
    protected void changeState(int newState) {
    	carTypes[0] = newState;
        switch(carTypes[0]) {
            case 0:
                // The start point is read as a pair from the grid array: with racerRanks[0] equal
                // to 1, grid[2] and grid[3] become the car's two coordinates.
                int[] grid = getGridPositions();
                carPositions[0][0] = grid[racerRanks[0]*2];
                carPositions[0][1] = grid[racerRanks[0]*2+1];
                clearState();
                controlMode = 0;
                surfaceEffect = 0;
                behindCarState = 4;
                actor.setAnimation(1, 1, 0, true);
                behindCar = -1;
                previousBehindCar = -1;
                aheadCar = -1;
                previousAheadCar = -1;
                difficultyLevel = 100;
                menuTop = 0;
                boostTime = 0;
                animFrame = 0;
                boostState = 0;
                break;
            case 1:
                steerAngles[0] = 0;
                actor.setAnimation(1, 1, 0, true);
                break;
            case 2:
                controlMode = 1;
                actor.setAnimation(0, 1, 0, true);
                // State 2 never persists: it chains to 4 in a curve, else resets the race flags and chains to 3.
                if(isCurveSection()) changeState(4);
                else {
                    resetRaceFlags(0);
                    changeState(3);
                }
                break;
            case 3:
                break;
            case 5:
                lastTick = System.currentTimeMillis();
                crashTimers[0] = 0;
                actor.setAnimation(0, 0, 0, true);
                surfaceEffect = 0;
                // crashStateEntries counts how many times state 5 has been entered.
                crashStateEntries++;

                break;
            case 6:
                setBounce(0);
                steerAngles[0] = 0;
                // With controlMode at 2 the actor's animation is restarted after being set;
                // otherwise it is only set.
                if(controlMode == 2) {
                    actor.setAnimation(0, 0, 0, true);
                    actor.restart();
                }
                else actor.setAnimation(0, 0, 0, true);
                // Entering state 6 always awards the placement points of event type 1.
                addBonus(1);
                break;
        }
    }
    
    /**
     * Event 1 pays by racerRanks[0], but only in the championship; event 2 pays by GameMenuScreen.difficulty; event
     * 3 pays by rank. Values outside 0 to 2 add nothing.
     */
    protected void addBonus(int eventType) {
        switch(eventType) {
            case 1:
                if(isChampionship()) {
                    switch(racerRanks[0]) {
                        case 0:
                            score += 65;
                            break;
                        case 1:
                            score += 55;
                            break;
                        case 2:
                            score += 50;
                            break;
                    }
                }
                break;
            case 2:
                switch(GameMenuScreen.difficulty) {
                    case 0:
                        score += 70;
                        break;
                    case 1:
                        score += 60;
                        break;
                    case 2:
                        score += 50;
                        break;
                }
                break;
            case 3:
                // seasonPoints needs at least one element, since seasonPoints[0] is read before the loop.
                short[] seasonPoints = getChampionshipPoints();
                int rank = 0;
                short firstPoints = seasonPoints[0];
                // rank counts later entries greater than the first, so it is the first entry's rank
                // from 0: for {5, 7, 3} only 7 exceeds 5, rank is 1 and 250 is added.
                for(int i = 1; i < seasonPoints.length; i++) {
                    if(firstPoints < seasonPoints[i]) rank++;
                }

                switch(rank) {
                    case 0:
                        score += 300;
                        break;
                    case 1:
                        score += 250;
                        break;
                    case 2:
                        score += 200;
                        break;
                }
                break;
        }

        // Only a rise of the score's threshold index above that of fadeTimer counts, and flag 13
        // is set only when the new index is exactly 9; fadeTimer itself is not changed here.
        int oldLvl = findThresholdIndex(fadeTimer);
        int newLvl = findThresholdIndex(score);

        if(newLvl > oldLvl) {
            if(newLvl == 9) setFlag(13, true);
        }
    }
    
    public final void loadProgressRecord() {
        // A null record means nothing is stored, and parsing is skipped.
        byte[] inData = loadRecord("a");
        DataInputStream is;
        if(inData != null) {
            is = new DataInputStream(new ByteArrayInputStream(inData));
            try {
                try {
                    // The stream is closed in the finally block, and any read failure is
                    // swallowed, so fields read before the failure keep their new values.
                    readState(is);
                } finally {
                    is.close();
                }
            } catch(Exception e) {}
        }

        // Set alike whether the record was missing, read fully or failed partway.
        progressLoaded = true;
    }

    public final void loadSettingsRecord() {
        byte[] inData = loadRecord("b");
        DataInputStream is;
        if(inData != null) {
            is = new DataInputStream(new ByteArrayInputStream(inData));
            try {
                try {
                    // Same pattern as the progress record: close in finally, ignore failures.
                    loadState(is);
                } finally {
                    is.close();
                }
            } catch(Exception e) {}
        }

        // Marks the preferences as ready even when record "b" was absent.
        settingsLoaded = true;
    }

    /**
     * pendingItems holds pairs: each even element is a char[][] and the odd element after it an
     * int[] whose first two values go to data[2] and data[3].
     */
    public final FixedMath build() {
        if(pendingItems != null) {
            // Three parallel arrays get one slot per pair, so six buffered elements give three
            // entries each.
            newPage.data[1] = new char[pendingItems.size()/2][0][0];
            newPage.data[2] = new int[pendingItems.size()/2];
            newPage.data[3] = new int[pendingItems.size()/2];
            for(int i = 0; i < pendingItems.size()/2; i++) ((int[])newPage.data[3])[i] = -1;

            for(int i = 0; i < pendingItems.size(); i += 2) {
                ((char[][][])newPage.data[1])[i / 2] = (char[][])pendingItems.elementAt(i);
                ((int[])newPage.data[2])[i / 2] = ((int[])pendingItems.elementAt(i+1))[0];
                ((int[])newPage.data[3])[i / 2] = ((int[])pendingItems.elementAt(i+1))[1];
            }

            // Dropping the buffer means a later call does not rebuild these arrays.
            pendingItems = null;
        }

        // Ownership moves to activePage and newPage is cleared, so calling again without a new
        // newPage sets activePage to null.
        activePage = newPage;
        newPage = null;
        return activePage;
    }

    public final void run() {
        clearBuffers();
        frameStartTime = System.currentTimeMillis();

        int framesThisSecond = 0;

        int sleepOnce = 0;
        long secondStart = System.currentTimeMillis();

        while(running) {
            if(pendingCommand != -1) {
                switch(pendingCommand) {
                    case 0:
                        // Commands 0 and 2 toggle readout rows between hidden (null) and a
                        // placeholder; the numbers replace the placeholder later in the frame
                        // timing loop.
                        lines[0] = lines[0] != null?null:"N/A".toCharArray();
                        break;

                    case 2:
                        // Rows 1 and 2 share one toggle, decided by row 2.
                        lines[1] = lines[2] = lines[2] != null?null:"N/A".toCharArray();
                        break;

                    default:
                        handleCommand((String)typedCodes.elementAt(pendingCommand));
                }

                pendingCommand = -1;
            }

            synchronized(lock) {
                // The 23 key bytes are copied before aging, so this frame sees the values as they
                // were set.
                System.arraycopy(inBuffer, 0, keyFlags, 0, 23);

                for(int i = 0; i < 23; i++) {
                    // Bytes equal to 7 or 3 are cleared to 0; any other non-zero byte gets bit
                    // value 4 added, so 1 becomes 5 and 5 stays 5.
                    if(inBuffer[i] != 7 && inBuffer[i] != 3) {
						if(inBuffer[i] != 0) inBuffer[i] |= 4;
                    } else inBuffer[i] = 0;
                }
			}

            // tick is given the same 140 ms used as the frame period below.
            tick(140);
            repaint();
            serviceRepaints();
            frameCounter++;
            framesThisSecond++;

            int timeout;

            synchronized(pauseLock) {
                if(pauseState == 1) {
                    releaseAllKeys();
                    pauseState = 2;
                    onPause();

                    try {
                        // Blocks the game thread until another thread notifies pauseLock;
                        // resources are released and sound resumed only after waking.
                        pauseLock.wait();
                    } catch(Exception e) {}

                    System.currentTimeMillis();
                    onResume();
                    pauseStartTime = -1;

                    resumeSound();
                } else if(pauseState == 3) {
                    releaseAllKeys();
                    onPause();

                    System.currentTimeMillis();
                    onResume();
                    pauseStartTime = -1;

                    resumeSound();
                    pauseState = 0;
                }

                // sleep at least once after each frame
                sleepOnce = 1;
            }

            // Sleeps until 140 ms have passed since frameStartTime: a 30 ms frame gives a timeout of
            // 110, one sleep, then a non-positive timeout that ends the wait and restarts the
            // period.
            for(;;) {
                long currentTime = System.currentTimeMillis();
                timeout = (int)(140 - (currentTime - frameStartTime));
				
                if(sleepOnce != 0) {
                    timeout = Math.max(1, timeout);
                    sleepOnce = 0;
                }

                if(timeout <= 0) {
                    frameStartTime = currentTime;

                    // Once more than a second has passed, row 0 shows the frames counted in that
                    // span, and the count restarts.
                    if(currentTime - secondStart > 1000) {
                        if(lines[0] != null) lines[0] = Integer.toString(framesThisSecond).toCharArray();

                        secondStart = currentTime;
                        framesThisSecond = 0;
                    }

					if(lines[2] != null) {
                        lines[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                        lines[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
                    }
					
                    break;
                }

                try {
                    Thread.sleep(timeout);
                } catch(Exception e) {}
            }
        }

        // Runs after the loop ends, before the MIDlet is destroyed.
        onExit();

        if(GameMidlet.instance != null) GameMidlet.instance.notifyDestroyed();
    }
    
    /**
     * getFlags()[1] selects the mode: 3 is multi-tap text entry, 4 is direct character entry, and
     * any other value steps a selection; deltaTime is then added to the timers.
     */
    public final void tickMenu(int deltaTime) {
        // stepScrollbar runs every call except in mode 1.
        if(activePage.getFlags()[1] != 1) stepScrollbar();
        
        if(activePage.getFlags()[1] != 3 && activePage.getFlags()[1] != 4) {
	        // Forward step on this key mask; the step is skipped when finished2 is set and activeScreenId
	        // is 22, but handleMenu still runs.
	        if(anyKeyPressed(65792)) {
	            if(activePage.getFlags()[1] != 3 && activePage.getFlags()[1] != 4 && (!finished2 || activeScreenId != 22)) {
	                FixedMath page = activePage;
	                char[][][] frames = page.getTextBlocks();
	                int[] pageFlags = page.getFlags();
	                int selected = pageFlags[2];
	
	                // Mode 2 advances a clamped target in slot 7; mode 10 toggles the index
	                // between 1 and 4; other modes advance the index, wrapping to slot 10.
	                switch(pageFlags[1]) {
	                    case 2:
	                        {
	                        int lastFrame = page.getItemCount();
	
	                        // A positive slot 11 overrides the frame count as the upper limit.
	                        if(pageFlags[11] > 0) lastFrame = pageFlags[11];
	                        pageFlags[7] = Math.min(lastFrame - 1, selected + 1);}
	                        break;
	                    case 10:
	                        switch(pageFlags[2]) {
	                            case 1:
	                                pageFlags[2] = 4;
	                                break;
	                            case 4:
	                                pageFlags[2] = 1;
	                        }
	                        break;
	                    default:
	                    	{
	                        int startIndex = pageFlags[10];
	                        int lastFrame = frames.length;
	
	                        if(pageFlags[11] > 0) lastFrame = pageFlags[11];
	                        // With index 4 and a limit of 5, 5 is past the last frame, so the
	                        // index wraps to slot 10.
	                        if(selected + 1 <= lastFrame - 1) startIndex = selected + 1;
	                        pageFlags[2] = startIndex;
	                        pageFlags[7] = page.getItemFirstLine(pageFlags[2]);}
	                }
	            }
	
	            handleMenu(activePage, activeScreenId);
	        } else if(anyKeyPressed(32772)) {
	            if(activePage.getFlags()[1] != 3 && activePage.getFlags()[1] != 4 && (!finished2 || activeScreenId != 22)) {
	                FixedMath page = activePage;
	                char[][][] frames = page.getTextBlocks();
	                int[] pageFlags = (int[])page.data[0];
	                int selected = pageFlags[2];
	
	                switch(pageFlags[1]) {
	                    case 2:
	                        // Backward counterpart: mode 2 clamps at slot 10, while other modes
	                        // wrap from slot 10 to the last frame.
	                        pageFlags[7] = Math.max(pageFlags[10], selected - 1);
	                        break;
	                    case 10:
	                        switch(pageFlags[2]) {
	                            case 1:
	                                pageFlags[2] = 4;
	                                break;
	                            case 4:
	                                pageFlags[2] = 1;
	                        }
	                        break;
	                    default:
	                    	{
	                        int startIndex = pageFlags[10];
	                        int lastFrame = frames.length;
	
	                        if(pageFlags[11] > 0) lastFrame = pageFlags[11];
	                        if(selected - 1 >= startIndex) startIndex = selected - 1;
	                        else startIndex = lastFrame - 1;
	                        pageFlags[2] = startIndex;
	                        pageFlags[7] = page.getItemFirstLine(pageFlags[2]);}
	                }
	            }
	
	            handleMenu(activePage, activeScreenId);
	        }
        } else if(activePage.getFlags()[1] == 3) {
	        // Flag 17 deletes the last character; without it, key flags add or cycle characters.
	        if(!checkFlagSet(17)) {
	            // Keys from 3 up are tested through flag key - 1 and map to the character group of
	            // the same index.
	            for(int key = 3; key < glyphs.length; key++) {
	                if(checkFlagSet(key - 1)) {
	                	char text;
	                    // Pressing the same group again cycles its characters and replaces the
	                    // last one typed: with three characters, index 2 wraps to 0.
	                    if(charGroup == key) {
	                    	// repeated press cycles through the key's characters
	                    	this.charIndex = (this.charIndex + 1) % glyphs[charGroup].length;

	                        // useGlyphs selects glyphs over textLines as the character table.
	                        if(!useGlyphs) text = textLines[charGroup][this.charIndex];
	                        else text = glyphs[charGroup][this.charIndex];
	
	                        textChars[textChars.length - 1] = text;
	                        clearBuffers();
	                    } else {
	                        // A new group starts a new character only while the text is shorter
	                        // than maxTextLength.
	                        if(textChars.length < maxTextLength) {
	                            charGroup = key;
	                            this.charIndex = 0;
	                            charPending = true;
	
	                            if(useGlyphs) text = glyphs[charGroup][this.charIndex];
	                            else text = textLines[charGroup][this.charIndex];
	
	                            appendChar(text);
	                            clearBuffers();
	                        }
	                    }
	                    
	                    // Each press restarts the one-second window for cycling.
	                    keyCycleTime = 0;
	                }
	            }
	
	            if(textChars.length < maxTextLength) {
	                // Flags 0, 1 and 11 insert the first character of groups 1, 2 and 0 directly;
	                // charGroup is then set to -1, so these never cycle.
	                if(checkFlagSet(0)) charGroup = 1;
	                else if(checkFlagSet(1))charGroup = 2;
	                else if(checkFlagSet(11)) charGroup = 0;
	
	                if(charGroup < 3 && charGroup != -1) {
	                    charPending = true;
	                    keyCycleTime = 0;
	                    this.charIndex = 0;
	                    appendChar(glyphs[charGroup][0]);
	                    clearBuffers();
	                    charGroup = -1;
	                }
	            }
	
	            // Flag 10 switches the character table used for later presses.
	            if(checkFlagSet(10)) {
	                useGlyphs = !useGlyphs;
	            }
	
	            // the pending key cycle expires after a second
	            keyCycleTime += deltaTime;
	            // After more than 1000 ms without a press, the next press of the same key starts a
	            // new character instead of cycling.
	            if(keyCycleTime > 1000) {
	                keyCycleTime = 0;
	                charGroup = -1;
	                this.charIndex = 0;
	                charPending = false;
	                clearBuffers();
	            }
	        } else {
	            deleteChar();
	        }
        } else if(activePage.getFlags()[1] == 4) {
            // Mode 4 edits digitText directly: flag 17 drops the last character, and each set
            // flag key appends charSet[key] while shorter than maxDigitLength.
            if(checkFlagSet(17)) {
                if(digitText.length != 0) {
                    char[] temp = new char[digitText.length - 1];

                    System.arraycopy(digitText, 0, temp, 0, digitText.length - 1);
                    digitText = temp;
                    clearBuffers();
                }
            } else {
                for(int key = 0; key < charSet.length; key++) {
                    if(checkFlagSet(key)) {
                        char text = charSet[key];

                        if(digitText.length < maxDigitLength) {
                            char[] temp = new char[digitText.length + 1];

                            System.arraycopy(digitText, 0, temp, 0, digitText.length);
                            temp[digitText.length] = text;
                            digitText = temp;
                        }
                        // Buffers are cleared even when the text was already full.
                        clearBuffers();
                    }
                }
            }
        }
        
        // Action keys: the first mask dispatches directly; the other two look up their text in the
        // page and run a result of -2 as dispatch, -1 as applyItem, and any other index as the
        // screen to show.
        if(anyKeyPressed(16416)) {
            dispatchAction();
        } else if(anyKeyPressed(2097152)) {
            if(leftSoftKeyLabel != null) {
                int target = activePage.findIndex(leftSoftKeyLabel);
                if(target == -2) {
                	dispatchAction();
                } else if(target != -1) {
                    showScreen(target);
                } else {
                    applyItem(activePage, activeScreenId, leftSoftKeyLabel);
                }
            }
        } else if(anyKeyPressed(4194304)) {
            if(rightSoftKeyLabel != null) {
                int target = activePage.findIndex(rightSoftKeyLabel);
                if(target == -2) {
                	dispatchAction();
                } else if(target != -1) {
                    showScreen(target);
                } else {
                    applyItem(activePage, activeScreenId, rightSoftKeyLabel);
                }
            }
        }
        
        // cooldown counts down by elapsed milliseconds and is held at 0.
        cooldown -= deltaTime;
        if(cooldown <= 0) cooldown = 0;
        pageTimer += deltaTime;
        modeTimer += deltaTime;

        // Slot 5 of the page's flags is the period in ms for onPageTimer, with -1 disabling it; the
        // timer is reset to 0, so overshoot is not carried over.
        int period = ((int[])activePage.data[0])[5];
        if(period != -1 && pageTimer >= period) {
            onPageTimer(activeScreenId);
            pageTimer = 0L;
        }

        // Slot 6 works the same way for setMode, using its own timer.
        period = ((int[])activePage.data[0])[6];
        if(period != -1 && modeTimer >= period) {
            modeTimer = 0L;
            setMode(activeScreenId);
        }
    }
    
    protected void initLevel(int levelIndex) {
        // playerKernel is the kernel index of participant 0, whose slot receives playerLabel.
        int playerKernel = lookupKernel(getPlayerRider(), 1);
        switch(levelIndex) {
        	case 6:
        		// Level 6 allocates one slot per participant and 14 sprite and label slots for the
        		// later levels to fill.
        		racerSprites = new FixedMath[racerCount];
                kernelSprites = new FixedMath[14];
                kernelLabels = new String[14];
                playerSpriteLabel = "";
			break;
	        default:
	        	if(levelIndex >= 7 && levelIndex <= 20) {
	                int usedKernels = 0;
	                // Builds a bitmask of the kernel indices in use: participant 0 uses
	                // getPlayerRider, the others riderIds[i]; kernels 2 and 5 give 36.
	                for(int i = 0; i < racerCount; i++) {
	                    int rider = i != 0? riderIds[i] : getPlayerRider();
	                    usedKernels |= 1 << lookupKernel(rider, 1);
	                }
	
	                int kernel = levelIndex - 7;
	                // Each of levels 7 to 20 handles kernel = levelIndex - 7 and loads only kernels in
	                // use: with mask 36, level 9 loads kernel 2 and level 10 does nothing.
	                if(kernel < 14 && (usedKernels & 1 << kernel) != 0) {
	                    String playerLabel = "";
	                    String riderLabel = "";
	
	                    if(kernel < 13) {
		        		if(kernel < 12) {
		                    if(kernel < 11) {
		                        if(kernel < 10) {
			                        if(kernel < 9) {
			                            if(kernel < 8) {
			                                if(kernel < 7) {
			                                    if(kernel < 6) {
			                                        if(kernel < 5) {
			                                            if(kernel < 4) {
			                                                if(kernel < 3) {
			                                                    if(kernel < 2) {
			                                                        if(kernel < 1) {
			                                                            if(kernel < 0)
			                                                                System.out.println("DEAFAULT !");
			                                                            else {
			                                                                playerLabel = "?40?";
			                                                                riderLabel = "?40?";
			                                                            }
			                                                        } else {
			                                                            playerLabel = "?41?";
			                                                            riderLabel = "?41?";
			                                                        }
			                                                    } else {
			                                                        playerLabel = "?50?";
			                                                        riderLabel = "?50?";
			                                                    }
			                                                } else {
						                                        playerLabel = "?81?";
						                                        riderLabel = "?81?";
					                                        }
			                                            } else {
				                                            playerLabel = "?81?";
				                                            riderLabel = "?81?";
			                                            }
			                                        } else {
			                                            playerLabel = "?61?";
			                                            riderLabel = "?61?";
			                                        }
			                                    } else {
			                                        playerLabel = "?70?";
			                                        riderLabel = "?70?";
			                                    }
			                                } else {
			                                    playerLabel = "?70?";
			                                    riderLabel = "?70?";
			                                }
			                            } else {
			                                playerLabel = "?60?";
			                                riderLabel = "?60?";
			                            }
			                        } else {
			                            playerLabel = "?80?";
		                                riderLabel = "?80?";
			                        }
		                        } else {
		                            playerLabel = "?51?";
		                            riderLabel = "?51?";
		                        }
				            } else {
		                        playerLabel = "?71?";
		                        riderLabel = "?71?";
			                }
			            } else {
		                    playerLabel = "?71?";
		                    riderLabel = "?71?";
				        }
			        } else {
	                playerLabel = "?80?";
	                riderLabel = "?80?";
			    }
	
	                    // playerSpriteLabel is taken from the label of participant 0's own kernel.
	                    if(kernel == lookupKernel(getPlayerRider(), 1)) {
	                        playerSpriteLabel = playerLabel;
	                    }
	
	                    if(kernelSprites[kernel] == null) {
	                        kernelLabels[kernel] = kernel != playerKernel? riderLabel : playerLabel;
	
	                        // share an already loaded sprite with the same label
	                        for(int i = 0; i < kernel; i++) {
	                            if(kernelLabels[i] != null && kernelLabels[i].compareTo(kernelLabels[kernel]) == 0) {
	                                kernelSprites[kernel] = kernelSprites[i];
	                                break;
	                            }
	                        }
	
	                        if(kernelSprites[kernel] == null) {
	                            kernelSprites[kernel] = new FixedMath("?90?", kernelLabels[kernel], 0x2000, 0x1000, 0x1000, 4);
	                        }
	                    }
	                }
		        } else if(levelIndex == 21) {
	                // firstValid is whichever of slots 0 and 1 is not participant 0's kernel; its
	                // sub-objects supply the short values copied into every other loaded sprite
	                // except playerKernel.
	                int firstValid = playerKernel != 0 ? 0 : 1;
	                for(int i = firstValid + 1; i < kernelSprites.length; i++) {
	                    if(kernelSprites[i] != null && kernelSprites[firstValid] != null && i != playerKernel) {
	                        FixedMath src = kernelSprites[i];
	                        FixedMath cmp = kernelSprites[firstValid];
	
	                        for(int r = 0; r < src.data.length; r++) {
	                            FixedMath pkgSrc = (FixedMath)src.data[r];
	                            FixedMath pkgCmp = (FixedMath)cmp.data[r];
	                            pkgSrc.data[0] = pkgCmp.getTable();
	                        }
	                    }
	                }
	                // Each participant gets a sprite built on the entry for its own kernel, so the
	                // kernelSprites array must be filled for every kernel in use before level 21.
	                for(int i = 0; i < racerCount; i++) {
	                    int kernel = i == 0? lookupKernel(getPlayerRider(), 1) : lookupKernel(riderIds[i], 1);
	                    racerSprites[i] = new FixedMath(null, kernelSprites[kernel], 0, true);
	                }
	
	                // The per-kernel array is dropped once the participant sprites exist.
	                kernelSprites = null;
	
	                FixedMath sprites = FixedMath.load("?90?", playerSpriteLabel);
	                actor = new FixedMath(sprites, null, 0, true);
	                acceleration = 40960;
	                deceleration = -61440;
	                maxSpeed = 0x3C000;
	
	                int[] moduleSums = new int[3];
	                thresholdBits = 0;
	
	                // The score is clamped first, so no threshold beyond limits[9] can be passed
	                // on its account.
	                if (limits.length > 9) // hidden table read empty
	                if(score > limits[9]) score = limits[9];
	                for(int i = 0; i < limits.length; i++) {
	                    // Sets bit i for every threshold reached: a score reaching only limits[0]
	                    // to limits[2] gives 7.
	                    if(score >= limits[i]) thresholdBits |= 1 << i;
	                }
	
	                for(int r = 0; r < moduleSums.length; r++) {
	                    for(int i = 0; i < 10; i++) {
	                        // Each column sums the curveTable rows whose bits are set.
	                        if((thresholdBits & (1 << i)) != 0) moduleSums[r] += curveTable[i][r];
	                    }
	                }
	
	                // Each sum acts as a percentage of a fixed step: a sum of 10 adds 10 * 0xF000
	                // / 100 = 6144 to maxSpeed.
	                maxSpeed += moduleSums[2] * 0xF000 / 100;
	                acceleration += moduleSums[0] * 0x00005000 / 100;
	                deceleration += moduleSums[1] * -0xF000 / 100;
	
	                int penalty = 0 / 100;
	                if (energyCharges != null) // never assigned
	                for(int i = 1; i < energyCharges.length; i++) {
	                    energyCharges[i] -= penalty * 140 / 100;
	                }
	                baseTopSpeed = maxSpeed;
	
	                // One row per header; the header for row r starts at 3 + r * 7, with the
	                // record start at offset 5 and the record count at offset 6.
	                particlePoints = new int[6][];
	
	                short[] shortData = actor.getTable();
	                int[][] grid = particlePoints;
	                for(int r = 0; r < 6; r++) {
	                    int lastCount = 0;
	                    int frameshortPos = 3 + r * 7;
	                    short tapeshortPos = shortData[frameshortPos + 5];
	                    short tapeLength = shortData[frameshortPos + 6];
	
	                    // Records are four shorts long; the count sizes the row before filling it,
	                    // two ints per record whose first short is -1.
	                    for(int i = 0; i < tapeLength; i++) {
	                        if(shortData[tapeshortPos + (i << 2)] == -1) lastCount++;
	                    }
	                    grid[r] = new int[lastCount << 1];
	
	                    int count = 0;
	                    for(int i = 0; i < tapeLength; i++) {
	                        int index = tapeshortPos + (i << 2);
	                        if(shortData[index] == -1) {
	                            // A marked record contributes its second and third shorts as a
	                            // pair, so two marked records among three give a row of four ints.
	                            grid[r][count << 1] = shortData[index + 1];
	                            grid[r][(count << 1) + 1] = shortData[index + 2];
	                            count++;
	                        }
	                    }
	                }
	                // kernelLabels and playerSpriteLabel are released once the sprites are built.
	                kernelLabels = null;
	                playerSpriteLabel = null;
	        	}
	        break;
        }        
    }

/*
 * Advances a race simulation one step per call. updateCamera moves the shared cameraDistance
 * through a small grow-and-return or shrink-and-return cycle and damps several offsets toward
 * zero. updateRankings re-sorts every car's rank by forward position and raises events and flags
 * when car 0's rank changes. updateCars moves every other car. Car 0 is the reference throughout:
 * the loops in updateCars start at index 1 and measure distance, lane and speed against
 * carPositions[0] and carSpeeds[0], and they read the ranks in racerRanks that updateRankings keeps.
 * Rates become per-call steps by multiplying by 140 and dividing by 1000, and timers count down by
 * 140 per call.
 */
/**
 * Race state that is static is shared by every instance. The per-car arrays such as carPositions,
 * carSpeeds, carTypes and steerAngles are indexed by car number, from 0 to racerCount - 1.
 */
    /**
     * Each call advances the cameraDistance cycle by one step and records car 0's speed for the next
     * call. It then damps bounceOffset, sideBounceOffset, swayOffset, rollOffset and previousRollOffset toward
     * zero.
     */
    protected final void updateCamera() {
        int speed = carSpeeds[0];
        switch (cameraPhase) {
            case 0: {
                // A cycle starts only while coasting and car 0's speed is at least cameraCycleSpeed. A
                // drop in speed since the last call picks the shrinking phase 3 unless previousCameraPhase is 4;
                // every other case keeps phase 1.
                if (speed >= cameraCycleSpeed && coasting) {
                    if (coasting) {
                        cameraPhase = 1;
                    }
                    if (speed > previousSpeed && previousCameraPhase != 2) {
                        cameraPhase = 1;
                    }
                    if (speed < previousSpeed && previousCameraPhase != 4) {
                        cameraPhase = 3;
                    }
                }
                break;
            }
            case 1: {
                // Grows cameraDistance by 2 percent per call with integer division (20480 becomes
                // 20889) until it reaches the 22937 cap. setCameraPhase then receives 2, the
                // label of the case that shrinks it back.
                cameraDistance = 102 * cameraDistance / 100;
                if (cameraDistance <= 22937) break;
                cameraDistance = 22937;
                setCameraPhase(2);
                break;
            }
            case 2: {
                // Shrinks by 100/101 per call (22937 gives 22710 first) and stops at 20480, then
                // passes 0, the idle case's label.
                cameraDistance = 100 * cameraDistance / 101;
                if (cameraDistance >= 20480) break;
                cameraDistance = 20480;
                setCameraPhase(0);
                break;
            }
            case 3: {
                // Mirror of case 1 below the midpoint: 20480 gives 20078 first, the value floors
                // at 18023, then 4 is passed for the climb back.
                cameraDistance = 100 * cameraDistance / 102;
                if (cameraDistance >= 18023) break;
                cameraDistance = 18023;
                setCameraPhase(4);
                break;
            }
            case 4: {
                // Climbs back by 2 percent per call and stops at 20480, returning to phase 0.
                cameraDistance = 102 * cameraDistance / 100;
                if (cameraDistance <= 20480) break;
                cameraDistance = 20480;
                setCameraPhase(0);
                break;
            }
            default:
                break;
        }
        // Stored only after the switch, so phase 0 always compares against the previous call's
        // speed.
        previousSpeed = speed;
        cameraTravel += stepDistance;
        cameraX = getPosition()[0];
        // Values within ±1024 snap to zero. Larger ones go through mulFixed with the negative
        // factor -4096 on every call, and sideBounceOffset below follows the same rule with -2867.
        if (-1024 < bounceOffset && bounceOffset < 1024) {
            bounceOffset = 0;
        } else {
            bounceOffset = FixedMath.mulFixed(bounceOffset, -4096);
        }
        if (-1024 < sideBounceOffset && sideBounceOffset < 1024) {
            sideBounceOffset = 0;
        } else {
            sideBounceOffset = FixedMath.mulFixed(sideBounceOffset, -2867);
        }
        if (swayEasing) {
            // Decays only while swayEasing. The shift test zeroes the value once it falls in 0 to
            // 4095, because shifting that range right by 12 gives 0.
            swayOffset = swayOffset >> 12 != 0 ? FixedMath.mulFixed(swayOffset, 3686) : 0;
        }
        if (driftActive) {
            // While drifting, rollOffset is scaled by 5120 only while it is nonzero and has not yet
            // passed rollTarget on its own side; once past, it is left unchanged.
            if (rollOffset <= rollTarget && rollOffset > 0 || rollOffset >= rollTarget && rollOffset < 0) {
                rollOffset = FixedMath.mulFixed(rollOffset, 5120);
            }
        } else {
            // Without drift, rollOffset decays with the same 3686 factor and zero rule as
            // swayOffset.
            rollOffset = rollOffset >> 12 != 0 ? FixedMath.mulFixed(rollOffset, 3686) : 0;
        }
        previousRollOffset = previousRollOffset >> 12 != 0 ? FixedMath.mulFixed(previousRollOffset, 3686) : 0;
    }

    /**
     * Re-sorts ranks so that a larger forward position always holds a smaller rank. It then reacts
     * to a change in car 0's rank with events, a boost reset and flags, and closes the overtake
     * window once it expires.
     */
    protected void updateRankings() {
        int i;
        short previousRank = racerRanks[0];
        // Exchange sort over pairs. Positions stay in place and only rank values move, swapped
        // when the car further ahead holds the larger rank; equal positions never swap. Example:
        // positions 100 and 300 holding ranks 0 and 1 end up with ranks 1 and 0.
        for (i = 0; i < racerCount; ++i) {
            for (int other = i + 1; other < racerCount; ++other) {
                if (carPositions[i][1] < carPositions[other][1] && racerRanks[i] < racerRanks[other] || carPositions[i][1] > carPositions[other][1] && racerRanks[i] > racerRanks[other]) {
                    short swap = racerRanks[i];
                    racerRanks[i] = racerRanks[other];
                    racerRanks[other] = swap;
                }
            }
        }
        // previousRank was read before sorting, so this catches any change in car 0's rank during
        // this call.
        if (previousRank != racerRanks[0]) {
            sendEvent(4);
            sendEvent(8);
            if (difficultyLevel < 100) {
                boostTime = 0;
                boostState = 1;
            }
            if (racerRanks[0] != previousRank) {
                // Four outcomes follow: taking the lead, losing it, moving up, or falling into the
                // last four ranks.
                if (racerRanks[0] == 0 && previousRank != 0) {
                    // Taking the lead sets flag 17 if isLastSection() and hitCount2 equals fps - 1, and
                    // flag 22 otherwise.
                    if (this.isLastSection() && this.hitCount2 == fps - 1) {
                        this.setFlag(17, true);
                    } else {
                        this.setFlag(22, true);
                    }
                } else if (racerRanks[0] != 0 && previousRank == 0) {
                    this.setFlag(23, true);
                } else if (racerRanks[0] < previousRank) {
                    // Visits each rank car 0 passed, from the new rank plus one up to the old
                    // rank; going from 5 to 3 visits ranks 4 and 5.
                    for (i = racerRanks[0] + 1; i <= previousRank; ++i) {
                        this.resetCursor();
                        int slot = this.findSlot(i, true, false);
                        // Counts only a passed car other than car 0 that car 0 outpaces by more
                        // than 9100.
                        if (slot <= 0 || carSpeeds[0] - carSpeeds[slot] <= 9100) continue;
                        this.setFlag(18, true);
                        // The first qualifying pass opens the window at the current time, and
                        // later passes add to the count. Each qualifying car adds the whole rank
                        // gain, so going from 5 to 3 past two such cars gives 2 and then 4.
                        if (overtakeStart == -1L) {
                            ranksGained = previousRank - racerRanks[0];
                            overtakeStart = System.currentTimeMillis();
                            continue;
                        }
                        ranksGained += previousRank - racerRanks[0];
                    }
                } else if (racerRanks[0] > previousRank && racerRanks[0] >= racerCount - 4) {
                    // Falling into the last four ranks clears flag 32.
                    this.setFlag(32, false);
                }
            }
        }
        // Closes the window after 5000 milliseconds or once more than 2 ranks are counted, and
        // sets flag 36 when at least 2 were gained. In the 5-to-3 example the count of 4 closes it
        // at once and sets flag 36.
        if (overtakeStart != -1L && (System.currentTimeMillis() - overtakeStart > 5000L || ranksGained > 2L)) {
            overtakeStart = -1L;
            if (ranksGained > 1L) {
                this.setFlag(36, true);
            }
        }
    }

    /**
     * Moves every car except car 0 by one step. controlMode 1 runs the full AI and any other nonzero
     * value runs a simple catch-up pass; controlMode 0, or fewer than two cars, leaves all cars
     * unchanged.
     */
    protected void updateCars() {
        if (racerCount > 1 && controlMode != 0) {
            if (controlMode == 1) {
                for (int car = 1; car < racerCount; car++) {
                    // Snapshot taken before any movement; case 5 uses the difference from it.
                    FixedMath.copyInto(carPositions[car], lastPositions[car]);
                }
                // Pace rule: while the leader and the last car are at least 4300800 apart, the
                // pace follows maxSpeed, scaled by car 0's rank group when car 0 is not leading.
                // Otherwise it falls back to 122880.
                int leader = findSlot(0, false, false);
                int last = findSlot(racerCount - 1, true, false);
                int targetSpeed;
                if (leader >= 0 && last >= 0) {
                    if (carPositions[leader][1] - carPositions[last][1] >= 4300800) {
                        targetSpeed = maxSpeed;
                        int bonus = 4 + skillLevel() / 2;
                        if (racerRanks[0] != 0 && enemyRows[0].length > 3) { // hidden table read empty: no factor
                            int rowCount = enemyRows.length;
                            // Ranks below span split into rowCount equal groups, and higher ranks
                            // use the last row. When racerCount is below the row count, span is 0,
                            // so the last row is used and no division by zero happens. Example: 8
                            // cars and 3 rows give span 6 and groups of 2, so rank 5 uses row 2
                            // and rank 3 uses row 1.
                            int span = racerCount - racerCount % rowCount;
                            short factor = enemyRows[enemyRows.length - 1][3];
                            if (racerRanks[0] < span) {
                                factor = enemyRows[racerRanks[0] / (span / rowCount)][3];
                            }
                            // Example: factor 6 at skill level 3 gives a bonus of 5, so the
                            // pace becomes maxSpeed * 11 / 10.
                            targetSpeed = targetSpeed * (factor + bonus) / 10;
                        }
                    } else {
                        targetSpeed = 122880;
                    }
                } else {
                    targetSpeed = 122880;
                }
                formationPace = targetSpeed;
                // At a pace of 122880 this adds 17203 per call.
                formationY += formationPace * 140 / 1000;
                int lastSlot = racerCount - 1;
                // When the countdown runs out, new spacing is rolled. A total of 4300800 plus up
                // to 409600 is divided into lastSlot gaps, and each car's offset is its distance
                // in gaps from last place plus a jitter.
                if (spacingCountdown <= 0) {
                    int slot = 1;
                    spacingCountdown = 20000;
                    int total = 4300800 + FixedMath.random(0, 409600);
                    int gap = total / lastSlot;
                    formationSpan = total;
                    for (; slot < 4; slot++) {
                        // Slots 1 to 3 are spaced by index, not rank. The jitter is a random count
                        // up to twice the gap shifted right by 12, then shifted back, so it is a
                        // multiple of 4096. Example: 6 cars and a total of 4300800 give a gap of
                        // 860160, so slot 1 gets 3440640 plus up to 420 times 4096.
                        int offset = (lastSlot - slot) * gap + (FixedMath.random(0, gap << 1 >> 12) << 12);
                        formationOffsets[slot] = offset;
                    }
                    for (int rest = 4; rest < racerCount; rest++) {
                        int jitter = FixedMath.random(0, gap << 1 >> 12) << 12;
                        // From slot 4 on, the offset uses the car's current rank instead of its
                        // index.
                        formationOffsets[rest] = (lastSlot - racerRanks[rest]) * gap + jitter;
                    }
                } else {
                    spacingCountdown -= 140;
                }
                // While car 0 leads, aheadCar and previousAheadCar keep their earlier values.
                if (racerRanks[0] > 0) {
                    previousAheadCar = aheadCar;
                    aheadCar = findSlot(racerRanks[0] - 1, true, false);
                }
                if (racerRanks[0] < racerCount - 1) {
                    previousBehindCar = behindCar;
                    behindCar = findSlot(racerRanks[0] + 1, true, false);
                } else {
                    behindCar = -1;
                }
                // A new car ahead of car 0 triggers clearPassing, and a new car behind restarts its
                // state machine at 4.
                if (previousAheadCar != aheadCar) {
                    clearPassing();
                }
                if (previousBehindCar != behindCar) {
                    behindCarState = 4;
                }
                // Because nearCarCount counts type 2 cars in index order, only the first four of them
                // get forward acceleration and the rest brake with -8192.
                nearCarCount = 0;
                for (int car = 1; car < racerCount; car++) {
                    // carTypes picks the behaviour. initSlot is called with 1, 2 or 3 where a car
                    // crosses a distance boundary, numbers that match the case labels here.
                    switch (carTypes[car]) {
                        case 1: {
                            int accel = 0;
                            // Other cars chase their formation spot at formationY plus formationOffsets.
                            // Within ±40960 they run at the pace, behind the spot they accelerate,
                            // and ahead of it they drop to 80 percent of the pace.
                            if (car != aheadCar) {
                                int position = carPositions[car][1];
                                int target = formationY + formationOffsets[car];
                                boolean inPlace = target - 40960 <= position && position <= target + 40960;
                                if (!inPlace) {
                                    if (carPositions[car][1] >= formationY + formationOffsets[car]) {
                                        if (carPositions[car][1] > formationY + formationOffsets[car]) {
                                            carSpeeds[car] = 80 * formationPace / 100;
                                            accel = 0;
                                        }
                                    } else {
                                        // Acceleration shrinks by 585 per band from gearForSpeed;
                                        // band 3 leaves a factor of 2341.
                                        int drag = 4096 - 585 * gearForSpeed(carSpeeds[car]);
                                        accel = FixedMath.mulFixed(accelerations[car], drag);
                                    }
                                } else {
                                    accel = 0;
                                    carSpeeds[car] = formationPace;
                                }
                            } else {
                                // The car just ahead of car 0 runs at holdBackPercent percent of car 0's
                                // speed, but never below a quarter of its top speed.
                                carSpeeds[car] = holdBackPercent * carSpeeds[0] / 100;
                                if (carSpeeds[car] < topSpeeds[car] >> 2) {
                                    carSpeeds[car] = topSpeeds[car] >> 2;
                                }
                            }
                            carSpeeds[car] += accel * 140 / 1000;
                            if (carSpeeds[car] > topSpeeds[car]) {
                                carSpeeds[car] = topSpeeds[car];
                            }
                            int step = carSpeeds[car] * 140 / 1000;
                            carPositions[car][1] += step;
                            // Within 221184 ahead of car 0 the car switches to 2; between 20480
                            // and 81920 behind it, the car switches to 3.
                            if (carPositions[car][1] - carPositions[0][1] < 221184 && carPositions[car][1] > carPositions[0][1]) {
                                initSlot(2, car);
                            }
                            if (carPositions[0][1] - carPositions[car][1] < 81920 && carPositions[car][1] < carPositions[0][1] - 20480) {
                                initSlot(3, car);
                            }
                            break;
                        }
                        case 2: {
                            boolean steering = false;
                            // Unpacks distance, side, lane and otherSide; the code treats -1 in
                            // side or otherSide as no value.
                            int[] bounds = getNeighborInfo(carPositions[car][1]);
                            int side = bounds[1];
                            int otherSide = bounds[3];
                            int distance = bounds[0];
                            int lane = bounds[2];
                            nearCarCount++;
                            int accel;
                            if (nearCarCount < 5) {
                                int drag = 4096 - 585 * gearForSpeed(carSpeeds[car]);
                                accel = FixedMath.mulFixed(accelerations[car], drag);
                            } else {
                                accel = -8192;
                            }
                            int delta = accel * 140 / 1000;
                            carSpeeds[car] += delta;
                            if (carSpeeds[car] > topSpeeds[car]) {
                                carSpeeds[car] = topSpeeds[car];
                            }
                            // Speed stays between 20480 and the car's top speed.
                            if (carSpeeds[car] < 20480) {
                                carSpeeds[car] = 20480;
                            }
                            int step = carSpeeds[car] * 140 / 1000;
                            // With side and otherSide both set and distance at most 221184, speed
                            // is held to a lane cap: a sixth of top speed times lane, plus two
                            // fifths of that sixth when the skill level is above 2. Example: a
                            // top speed of 180000 gives unit 30000, so lane 4 caps at 120000, or
                            // 132000 above level 2. Above the cap the car loses twice this call's
                            // delta.
                            if (side != -1 && side != -1 && otherSide != -1 && otherSide != -1
                                    && (otherSide == -1 || otherSide == -1 || distance <= 221184)) {
                                int unit = topSpeeds[car] / 6;
                                int limit = unit * lane;
                                if (skillLevel() > 2) {
                                    limit += (unit << 1) / 5;
                                }
                                if (carSpeeds[car] > limit) {
                                    carSpeeds[car] -= delta << 1;
                                }
                                carPositions[car][1] += carSpeeds[car] * 140 / 1000;
                            } else {
                                carPositions[car][1] += step;
                                // Only the car ranked directly ahead of car 0 runs the maneuvers
                                // below.
                                if (aheadCar == car) {
                                    // aheadManeuver always takes currentGradeValue here because it is
                                    // the first operand. While the same car stays ahead and
                                    // animFrame is 0 or less, blockTicks grows by 140 per call.
                                    // After six such calls it passes 810 and the car is set to
                                    // holdBackPercent percent of car 0's speed.
                                    if ((aheadManeuver = currentGradeValue()) != 0 && isEnabled() && carSpeeds[0] > 139264) {
                                        if (aheadCar == previousAheadCar) {
                                            if (animFrame <= 0) {
                                                blockTicks += 140;
                                            } else {
                                                blockTicks = 0;
                                            }
                                        } else {
                                            blockTicks = 0;
                                        }
                                        if (blockTicks > 810 && carSpeeds[0] > 122880) {
                                            carSpeeds[car] = holdBackPercent * carSpeeds[0] / 100;
                                        }
                                    }
                                    // While the two cars overlap lengthwise no maneuver runs,
                                    // since aheadManeuver -1 reaches the default case.
                                    if (carPositions[car][1] < carPositions[0][1] + carHalfLength && carPositions[car][1] > carPositions[0][1] - carHalfLength) {
                                        clearPassing();
                                        aheadManeuver = -1;
                                    }
                                    switch (aheadManeuver) {
                                        // Case 1 commits once to a side. A car wholly left of car
                                        // 0 gets a target with false and passingLeft, a car wholly
                                        // right gets true and passingRight, and a car overlapping
                                        // sideways waits. It then turns 343 per call and moves by
                                        // step times FixedMath.sinFixed of its angle until it reaches the
                                        // target.
                                        case 1:
                                            if (!passingLeft) {
                                                if (!passingRight) {
                                                    if (carPositions[car][0] >= carPositions[0][0] - carHalfWidth) {
                                                        if (carPositions[car][0] > carPositions[0][0] + carHalfWidth) {
                                                            steering = true;
                                                            swerveTarget = computeSwerveTarget(car, step, true, 27306);
                                                            passingRight = true;
                                                        }
                                                        break;
                                                    }
                                                    swerveTarget = computeSwerveTarget(car, step, false, 27306);
                                                    passingLeft = true;
                                                    steering = true;
                                                    break;
                                                }
                                                if (carPositions[car][0] > swerveTarget) {
                                                    steerAngles[car] -= 343;
                                                    steering = true;
                                                    carPositions[car][0] += FixedMath.mulFixed(step, FixedMath.sinFixed(steerAngles[car]));
                                                }
                                                break;
                                            }
                                            if (carPositions[car][0] < swerveTarget) {
                                                steerAngles[car] += 343;
                                                carPositions[car][0] += FixedMath.mulFixed(step, FixedMath.sinFixed(steerAngles[car]));
                                                steering = true;
                                            }
                                            break;
                                        case 2:
                                        // Cases 2 and 3 track car 0 sideways; case 3 doubles the
                                        // factor passed to computeSwerveTarget to 54612.
                                        case 3: {
                                            int multiplier;
                                            if (aheadManeuver != 2) {
                                                multiplier = 2;
                                            } else {
                                                multiplier = 1;
                                            }
                                            // Moves toward the smaller of target minus half a
                                            // width and car 0's lateral position, bounded by
                                            // clampOffset. A shift beyond carHalfWidth is cut to
                                            // half of carHalfWidth, and the right-hand branch
                                            // mirrors this.
                                            if (passingLeft && clampOffset(Math.min(swerveTarget - carHalfWidth, carPositions[0][0])) > carPositions[car][0]) {
                                                steerAngles[car] += 343;
                                                int shift = FixedMath.mulFixed(step, FixedMath.sinFixed(steerAngles[car]));
                                                if (shift > carHalfWidth) {
                                                    shift = carHalfWidth / 2;
                                                }
                                                steering = true;
                                                carPositions[car][0] += shift;
                                            }
                                            if (passingRight && clampOffset(Math.max(swerveTarget + carHalfWidth, carPositions[0][0])) < carPositions[car][0]) {
                                                steerAngles[car] -= 343;
                                                int shift = FixedMath.mulFixed(step, FixedMath.sinFixed(steerAngles[car]));
                                                if (shift < -carHalfWidth) {
                                                    shift = -carHalfWidth / 2;
                                                }
                                                carPositions[car][0] += shift;
                                                steering = true;
                                            }
                                            // Once the car is wholly on the other side of car 0,
                                            // it takes a new target for that side and swaps the
                                            // passing flags.
                                            if (carPositions[car][0] < carPositions[0][0] - carHalfWidth && !passingLeft) {
                                                swerveTarget = computeSwerveTarget(car, step, false, multiplier * 27306);
                                                passingLeft = true;
                                                passingRight = false;
                                                steering = true;
                                                break;
                                            }
                                            if (carPositions[car][0] > carPositions[0][0] + carHalfWidth && !passingRight) {
                                                swerveTarget = computeSwerveTarget(car, step, true, multiplier * 27306);
                                                steering = true;
                                                passingRight = true;
                                                passingLeft = false;
                                            }
                                            break;
                                        }
                                        // Cases 4 and 5 steer back into car 0's lateral band. The
                                        // first call outside the band arms a delay of 560, which
                                        // takes four calls to run out. After that the car turns
                                        // 343 per call toward the band, and inside the band
                                        // swerving is cleared.
                                        case 4:
                                        case 5:
                                            // wait a moment before swerving back
                                            if (swerving && swerveDelay > 0) {
                                                swerveDelay -= 140;
                                                break;
                                            }
                                            if (carPositions[car][0] >= carPositions[0][0] - carHalfWidth) {
                                                if (carPositions[car][0] > carPositions[0][0] + carHalfWidth) {
                                                    if (swerving) {
                                                        steering = true;
                                                        steerAngles[car] -= 343;
                                                        carPositions[car][0] += FixedMath.mulFixed(step, FixedMath.sinFixed(steerAngles[car]));
                                                        break;
                                                    }
                                                    swerving = true;
                                                    swerveDelay = 560;
                                                    break;
                                                }
                                                swerving = false;
                                                break;
                                            }
                                            if (swerving) {
                                                steering = true;
                                                steerAngles[car] += 343;
                                                carPositions[car][0] += FixedMath.mulFixed(step, FixedMath.sinFixed(steerAngles[car]));
                                                break;
                                            }
                                            swerving = true;
                                            swerveDelay = 560;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // At or beyond ±halfRoadWidth, steering is reported to clampSlot as
                                // false.
                                if (carPositions[car][0] >= halfRoadWidth || carPositions[car][0] <= -halfRoadWidth) {
                                    steering = false;
                                }
                                clampSlot(car, 214, steering);
                            }
                            if (side != -1 && side != -1) {
                                // An even side adds 343 and an odd positive side subtracts 343,
                                // since 343980/1000 truncates to 343.
                                int turn = (side % 2 * -2 + 1) * 343980 / 1000;
                                steerAngles[car] += turn;
                                clampSteer(car, 107);
                            } else if (!steering) {
                                // ease the steering angle back to straight
                                if (steerAngles[car] <= 0) {
                                    // The 343 step stops at zero, so -200 ends at 0 rather than
                                    // 143, and 0 stays 0.
                                    if (steerAngles[car] < 0) {
                                        steerAngles[car] += 343;
                                        if (steerAngles[car] > 0) {
                                            steerAngles[car] = 0;
                                        }
                                    }
                                } else {
                                    steerAngles[car] -= 343;
                                    if (steerAngles[car] < 0) {
                                        steerAngles[car] = 0;
                                    }
                                }
                            }
                            // Boundaries mirror case 1: 221184 or more ahead switches the car to
                            // 1, and more than 20480 behind switches it to 3. If that car was the
                            // previous car behind car 0, behindCarState becomes 5.
                            if (carPositions[car][1] - carPositions[0][1] >= 221184) {
                                initSlot(1, car);
                            }
                            if (carPositions[car][1] < carPositions[0][1] - 20480) {
                                if (car == previousBehindCar) {
                                    behindCarState = 5;
                                }
                                initSlot(3, car);
                            }
                            racerSprites[car].setAnimation(steerFrame(steerAngles[car]), 1, 0, true);
                            break;
                        }
                        case 3: {
                            // The car directly behind car 0 matches car 0's speed while its state
                            // is 0.
                            if (car == behindCar && behindCarState == 0) {
                                carSpeeds[car] = carSpeeds[0];
                            }
                            int step = carSpeeds[car] * 140 / 1000;
                            carPositions[car][1] += step;
                            if (behindCar == car && carPositions[car][1] < carPositions[0][1] - 20480) {
                                // State machine for the car behind car 0 while it trails by more
                                // than 20480. State 0 waits out behindWait. State 1 pins the car 20480
                                // behind at car 0's speed plus 24576 until checkReach(stepDistance) is
                                // nonzero. States 2 and 3 wait twice chosenWait, and state 4 picks
                                // a new wait.
                                switch (behindCarState) {
                                    case 0:
                                        if (behindWait <= 0) {
                                            behindCarState = 1;
                                            break;
                                        }
                                        behindWait -= 140;
                                        break;
                                    case 1:
                                        if (checkReach(stepDistance) != 0) {
                                            cooldownTicks = 2 * chosenWait;
                                            behindCarState = 3;
                                        }
                                        carPositions[car][1] = carPositions[0][1] - 20480;
                                        carSpeeds[car] = carSpeeds[0] + 24576;
                                        if (carSpeeds[car] > topSpeeds[car]) {
                                            carSpeeds[car] = topSpeeds[car];
                                        }
                                        break;
                                    case 2:
                                        cooldownTicks = 2 * chosenWait;
                                        behindCarState = 3;
                                        break;
                                    case 3:
                                        if (cooldownTicks > 0) {
                                            cooldownTicks -= 140;
                                            break;
                                        }
                                        behindCarState = 0;
                                        break;
                                    case 4: {
                                        int grade = currentGradeValue();
                                        int band;
                                        // Band from car 0's speed as a share of maxSpeed: under 40
                                        // percent is band 0, and 50, 60, 75 and 85 percent mark
                                        // bands 1 to 5. Example: maxSpeed 200000 and speed 130000 is
                                        // at least 120000 but under 150000, so band 3.
                                        if (carSpeeds[0] >= 40 * maxSpeed / 100) {
                                            if (carSpeeds[0] >= 50 * maxSpeed / 100) {
                                                if (carSpeeds[0] >= 60 * maxSpeed / 100) {
                                                    if (carSpeeds[0] >= 75 * maxSpeed / 100) {
                                                        if (carSpeeds[0] >= 85 * maxSpeed / 100) {
                                                            band = 5;
                                                        } else {
                                                            band = 4;
                                                        }
                                                    } else {
                                                        band = 3;
                                                    }
                                                } else {
                                                    band = 2;
                                                }
                                            } else {
                                                band = 1;
                                            }
                                        } else {
                                            band = 0;
                                        }
                                        if (band >= itemRows.length) break; // table never filled: no choice
                                        behindWait = itemRows[band][grade];
                                        // A zero entry leaves the state at 4, so the choice is
                                        // retried on the next call.
                                        if (behindWait != 0) {
                                            chosenWait = behindWait;
                                            behindCarState = 0;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            // Once within 20480 behind, the car becomes type 2. State 1 pins the
                            // car exactly on that line, so a pinned car crosses it in the same
                            // call, keeps its lateral spot and gets state 4.
                            if (carPositions[car][1] >= carPositions[0][1] - 20480) {
                                if (car == behindCar) {
                                    if (behindCarState != 1) {
                                        int laneX;
                                        if (carSpeeds[0] > 0) {
                                            // Otherwise the car is placed beside where car 0 is
                                            // heading. lead is 1 plus maxSpeed over twice car 0's
                                            // speed, which is 2 when the speed is half of maxSpeed,
                                            // and the result is offset by 40960 toward zero.
                                            int lead = 1 + maxSpeed / (carSpeeds[0] << 1);
                                            laneX = carPositions[0][0] + FixedMath.mulFixed(lead * stepDistance, FixedMath.sinFixed(steerAngles[0]));
                                        } else {
                                            laneX = carPositions[0][0];
                                        }
                                        if (laneX > 0) {
                                            carPositions[car][0] = laneX - 40960;
                                        } else {
                                            carPositions[car][0] = laneX + 40960;
                                        }
                                        clampSlot(car, 214, true);
                                    }
                                    behindCarState = 4;
                                }
                                initSlot(2, car);
                            }
                            // More than 81920 behind, the car returns to type 1.
                            if (carPositions[0][1] - carPositions[car][1] > 81920) {
                                if (car == behindCar) {
                                    behindCarState = 4;
                                }
                                initSlot(1, car);
                            }
                            break;
                        }
                        case 5: {
                            // A stopped car loses 17203 of speed per call, down to 0, and gains
                            // 140 on its counter. After 22 calls the counter passes 3000 and the
                            // car is respawned.
                            carSpeeds[car] -= 17203;
                            if (carSpeeds[car] < 0) {
                                carSpeeds[car] = 0;
                            }
                            crashTimers[car] += 140;
                            if (crashTimers[car] > 3000) {
                                int shift;
                                // The shift points away from the edge on the car's current side,
                                // and the car is first placed 4096 inside that edge.
                                if (carPositions[car][0] < 0) {
                                    shift = carHalfWidth << 1;
                                } else {
                                    shift = -(carHalfWidth << 1);
                                }
                                int[] position = carPositions[car];
                                int edge;
                                if (carPositions[car][0] >= 0) {
                                    edge = halfRoadWidth - 4096;
                                } else {
                                    edge = -halfRoadWidth + 4096;
                                }
                                boolean blocked = false;
                                position[0] = edge;
                                // slide the car along until it no longer overlaps another one
                                while (true) {
                                    // blocked holds the result for the first overlap found, or
                                    // false when there is none. Each blocked pass moves the car
                                    // twice carHalfWidth away from the edge.
                                    for (int other = 0; other < racerCount; other++) {
                                        if (other != car) {
                                            blocked = FixedMath.rectsOverlap(carPositions[car][0], carPositions[car][1], carHalfWidth, carHalfLength, carPositions[other][0], carPositions[other][1], carHalfWidth, carHalfLength);
                                            if (blocked) {
                                                break;
                                            }
                                        }
                                    }
                                    if (blocked) {
                                        carPositions[car][0] += shift;
                                    }
                                    if (!blocked) {
                                        resetCarPosition(car);
                                        if (carPositions[car][1] >= carPositions[0][1] - 20480) {
                                            initSlot(1, car);
                                            break;
                                        }
                                        initSlot(3, car);
                                        break;
                                    }
                                }
                            }
                            // When the sprite's flag 2 is set, its frame returns to 0.
                            if (racerSprites[car].getStates()[2]) {
                                racerSprites[car].setAnimation(0, 0, 0, true);
                            }
                            // Adds a 3276 mulFixed fraction of the forward movement since the
                            // snapshot taken at the start of this call.
                            carPositions[car][1] += FixedMath.mulFixed(carPositions[car][1] - lastPositions[car][1], 3276);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Sprite animation advances for every car only after all cars have moved.
                for (int car = 1; car < racerCount; car++) {
                    racerSprites[car].update();
                }
            } else {
                // Catch-up pass: cars ahead of car 0 gain 5734 per call and cars level with or
                // behind it lose 14336, after the 140/1000 scaling. Speed is kept between 65536
                // and the car's top speed.
                for (int car = 1; car < racerCount; car++) {
                    int accel;
                    if (carPositions[car][1] > carPositions[0][1]) {
                        accel = 40960;
                    } else {
                        accel = -102400;
                    }
                    int delta = accel * 140 / 1000;
                    carSpeeds[car] += delta;
                    if (carSpeeds[car] < 65536) {
                        carSpeeds[car] = 65536;
                    }
                    if (carSpeeds[car] > topSpeeds[car]) {
                        carSpeeds[car] = topSpeeds[car];
                    }
                    clampSteer(car, 107);
                    int step = carSpeeds[car] * 140 / 1000;
                    carPositions[car][1] += step;
                    // Only cars level with or ahead of car 0 update their sprite. The sign of
                    // getCurrentCurveStrength picks frame 4 when positive, 2 when negative and 0 when zero.
                    if (carPositions[car][1] >= carPositions[0][1]) {
                        int direction = getCurrentCurveStrength();
                        int frame;
                        if (direction >= 0) {
                            if (direction > 0) {
                                frame = 4;
                            } else {
                                frame = 0;
                            }
                        } else {
                            frame = 2;
                        }
                        racerSprites[car].setAnimation(frame, 1, 0, true);
                        racerSprites[car].update();
                    }
                }
            }
        }
    }

/*
 * Runs the player car's race logic one fixed 140 ms step at a time. updateRace switches on the
 * player's state in carTypes[0], and the driving states 3 and 4 call updatePlayer, which turns key
 * input into acceleration, boost, steering, lateral movement and animation. State 4 then adds the
 * sideways drift of a curve. After the state step, updateRace handles collisions and crashes,
 * clamps the lateral position, picks a gear and detects the lap line, where best times, records,
 * points and the lap counter are updated. Every timer grows by 140 per call, so updateRace must
 * run once per 140 ms tick for durations such as the 3000 ms crash pause to hold.
 */
    // Per-frame (140 ms) update of speed, boost meter, steering and animation of the player.
    private void updatePlayer() {
        int accel = 0;
        int turn = 0;
        int phase = 0;
        int topSpeed = getSpeedLimit();
        // Braking and coasting share the same branch below, so a coasting car can never accelerate
        // from the key.
        boolean braking = isKeyDown(65792);
        if (!coasting && !braking) {
            // With autoAccelerate, the car keeps accelerating once it has started. The factor
            // loses 585 of 4096 per gear, e.g. gear 2 gives 2926, about 71 % of the acceleration.
            if (isKeyDown(32772) || autoAccelerate && accelerating) {
                accelerating = true;
                int factor = 4096 - 585 * gear;
                accel = FixedMath.mulFixed(this.acceleration, factor);
            }
        } else {
            // Braking with near-straight steering (±107) in controlMode 1 selects phase 2, which
            // later zeroes the steering and plays its animation.
            if (steerAngles[0] >= -107 && steerAngles[0] <= 107 && controlMode == 1) {
                phase = 2;
            }
            // Outside controlMode 1, braking never takes the speed below 65536: a faster car slows
            // at 40960 per second, and a slower one is lifted straight to 65536.
            if (controlMode != 1) {
                if (carSpeeds[0] <= 65536) {
                    carSpeeds[0] = 65536;
                    accel = 0;
                } else {
                    accel = -40960;
                }
            } else {
                accel = this.deceleration;
            }
            if (false & braking && soundControl(101, 8, 0L) == 0L) {
                clearFlag(8);
            }
        }
        meterTimer += 140;
        if (powerMode == 1) {
            powerTime += 140;
            if (powerTime > 4000) {
                powerTime = 4000;
                powerMode = 0;
            }
        }
        // refill the boost meter once per second
        if (meterTimer > 1000 && BaseScreen.boostMeter < 100) {
            int meter = BaseScreen.boostMeter;
            int gain;
            if (powerMode != 1) {
                gain = 4;
            } else {
                gain = 6;
            }
            // The message needs meterTimer at most 1140, i.e. a regular 1120 ms refill. meterTimer
            // keeps growing while the meter sits at 100, so a full meter drained to 96 and
            // refilled to 100 on the next second stays silent.
            if ((BaseScreen.boostMeter = meter + gain) >= 100 && meterTimer <= 1140) {
                setFlag(35, true);
            }
            meterTimer = 0;
        }
        // Boosting needs the key, a non-empty meter, an actor animation (state[9] not -1) and
        // steering within ±107.
        if (isKeyDown(16416) && BaseScreen.boostMeter > 0 && actor.getFlags()[9] != -1 && steerAngles[0] >= -107 && steerAngles[0] <= 107) {
            boosting = true;
            boolean starting;
            if (boostTime != 0) {
                starting = false;
            } else {
                starting = true;
            }
            boostStarted = starting;
            if (starting) {
                boostAtStart = BaseScreen.boostMeter;
            }
            boostTime += 140;
            // Message 3 appears only when a boost that began with a full meter drains it to zero
            // or below.
            if (BaseScreen.boostMeter > 0 && (BaseScreen.boostMeter -= 5) <= 0 && boostAtStart >= 100) {
                setFlag(3, true);
            }
            int boost;
            // The boost ramps up over the first second, e.g. 140 ms gives 6881 and 560 ms gives
            // 27525; from 1000 ms it stays at 49152.
            if (boostTime <= 1000) {
                boost = 49152 * boostTime / 1000;
            } else {
                boost = 49152;
            }
            accelerating = true;
            accel += boost;
        } else {
            boostStarted = false;
            boostTime = 0;
        }
        // sharp steering at speed costs acceleration
        if (carSpeeds[0] > 122880) {
            int angle;
            if (steerAngles[0] > 0) {
                angle = steerAngles[0];
            } else {
                angle = -steerAngles[0];
            }
            if (angle > 107) {
                int bucket = (angle - 107) / 214;
                if (bucket >= colorBuffer.length) bucket = 0; // hidden table read empty: no drag
                if (bucket > 0) {
                    accel -= colorBuffer[bucket];
                }
            }
        }
        // Converts per-second acceleration to one frame, e.g. 40960 becomes 5734.
        int delta = accel * 140 / 1000;
        // Near or above topSpeed, the frame's slowdown replaces the acceleration. Surface 2 gives
        // -122880, surface 1 -40960, surface 3 -20480, and any other the usual deceleration.
        if (carSpeeds[0] + delta >= topSpeed) {
            int room = topSpeed - carSpeeds[0];
            int slowdown = this.deceleration;
            if (!isOnSurfaceTwo()) {
                if (!isOnSurfaceOne()) {
                    if (isOnSurfaceThree()) {
                        slowdown = -20480;
                    }
                } else {
                    slowdown = -40960;
                }
            } else {
                slowdown = -122880;
            }
            delta = slowdown * 140 / 1000;
            // If the gap to topSpeed is not below the slowdown, the car lands exactly on topSpeed,
            // e.g. speed 200000, top 204800, slowdown -5734 gives +4800. A car above the top, e.g.
            // at 220000, loses only 5734 per frame.
            if (room >= delta) {
                delta = room;
            }
        }
        carSpeeds[0] += delta;
        if (carSpeeds[0] < 0) {
            carSpeeds[0] = 0;
        }
        stepDistance = carSpeeds[0] * 140 / 1000;
        if (carSpeeds[0] > 0) {
            int angle;
            if (steerAngles[0] >= 0) {
                angle = steerAngles[0];
            } else {
                angle = -steerAngles[0];
            }
            // Java division truncates toward zero, so angle 0 gives (0 - 107) / 214 = 0. Angles 0
            // to 320 all use turnSpeedLimits[0], and bucket is never negative here.
            int bucket = (angle - 107) / 214;
            int left;
            if (isKeyDown(131088)) {
                left = -1;
            } else {
                left = 0;
            }
            int right;
            if (isKeyDown(262208)) {
                right = 1;
            } else {
                right = 0;
            }
            turn = left + right;
            if (turn != 0) {
                // Steering outward or away from centre needs the speed to be at least
                // turnSpeedLimits[bucket]. Steering back toward the centre, where the signs
                // differ, is always allowed.
                if (bucket >= 0 && carSpeeds[0] >= turnSpeedLimits[bucket] || steerAngles[0] * turn < 0) {
                    if (turn * steerAngles[0] > 0) {
                        straightTime = 0;
                    }
                    if (turn >= 0) {
                        // Steering moves 343 per frame while a direction key is held.
                        steerAngles[0] += 343;
                    } else {
                        steerAngles[0] -= 343;
                    }
                    clampSteer(0, 107);
                    // Any accepted steering input cancels a running phase-2 brake animation.
                    if (phase == 2) {
                        animPhase = 0;
                        phase = 0;
                    }
                }
            } else if (straightTime > 310) {
                // no steering input: let the steering return to center
                if (steerAngles[0] <= 0) {
                    // Centring moves 687 per frame and stops at zero rather than crossing to the
                    // other side.
                    if (steerAngles[0] < 0) {
                        steerAngles[0] += 687;
                        if (steerAngles[0] > 0) {
                            steerAngles[0] = 0;
                        }
                    }
                } else {
                    steerAngles[0] -= 687;
                    if (steerAngles[0] < 0) {
                        steerAngles[0] = 0;
                    }
                }
                setRollTarget(0);
            } else {
                // straightTime goes 140, 280, 420, so centring starts on the fourth frame without
                // input.
                straightTime += 140;
            }
            // Integer division keeps the factor at 1 unless stepBias is at least twice the speed,
            // e.g. speed 20000 and stepBias 50000 give 1 + 50000 / 40000 = 2. carSpeeds[0] > 0 guards
            // the division.
            int factor = 1 + this.stepBias / (carSpeeds[0] << 1);
            carPositions[0][0] += FixedMath.mulFixed(factor * stepDistance, FixedMath.sinFixed(steerAngles[0]));
        }
        if (behindCarState == 0 && carPositions[0][0] > carPositions[behindCar][0] - 4096 && carPositions[0][0] < carPositions[behindCar][0] + 4096) {
            behindCarState = 2;
        }
        switch (phase) {
            case 0:
                switch (animPhase) {
                    case 0:
                        if (actor.getFlags()[9] != -1) {
                            // With phase 0 and animPhase 0, the animation frame follows the
                            // current steering.
                            int frame = steerFrame(steerAngles[0]);
                            actor.setAnimation(frame, 1, 0, true);
                        }
                        break;
                    case 1:
                    case 2:
                        // The phase-1 animation and bounce are ended once phase is back to 0.
                        actor.setAnimation(-1, 0, 0, true);
                        setBounce(0);
                        animPhase = 0;
                        break;
                    case 4:
                    case 5:
                        animPhase = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                steerAngles[0] = 0;
                switch (animPhase) {
                    case 0:
                        actor.setAnimation(-1, 0, 0, true);
                        animPhase = 1;
                        break;
                    case 1:
                        actor.setAnimation(-1, 1, 0, false);
                        animPhase = 2;
                        break;
                    case 2:
                        if (carSpeeds[0] > 94208) {
                            setBounce(3686);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                steerAngles[0] = 0;
                // Phase 2 waits one frame (animPhase 4) before starting its animation (animPhase
                // 5); phase 0 later returns 4 and 5 to 0.
                switch (animPhase) {
                    case 0:
                        animPhase = 4;
                        break;
                    case 4:
                        actor.setAnimation(-1, 1, 0, false);
                        animPhase = 5;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (carTypes[0] == 3 && turn != 0) {
            int sign;
            if (steerAngles[0] > 0) {
                sign = 1;
            } else {
                sign = -1;
            }
            // Roll grows with the steering, e.g. 600 gives (600 / 536 + 1) * 20480 = 40960, and
            // -600 gives -40960.
            setRollTarget(20480 * (steerAngles[0] / 536 + sign));
        }
        // The actor advances once per frame, after its animation has been chosen above.
        actor.update();
    }

    /**
     * raceTime is the race clock used for lap and best times.
     */
    protected void updateRace(int raceTime) {
        if (controlMode != 0) {
            // Saved before any movement, so lastPositions holds the player's position from the
            // previous frame.
            lastPositions[0][0] = carPositions[0][0];
            lastPositions[0][1] = carPositions[0][1];
            if (System.currentTimeMillis() - lastEventTime > 4000) {
                idleTimeout = true;
            } else {
                idleTimeout = false;
            }
            frameCount++;
            int state = carTypes[0];
            switch (state) {
                // Standing state: the accelerate key gives acceleration minus 585 * gear / 4096 of
                // it, and the boost key alone gives full acceleration without touching the meter.
                // Any speed above zero moves on to state 2, which has no case in this switch.
                case 1:
                    {
                        int accel = 0;
                        if (!isKeyDown(65792)) {
                            if (!isKeyDown(32772) && (!autoAccelerate || !accelerating)) {
                                if (isKeyDown(16416)) {
                                    accelerating = true;
                                    accel = acceleration;
                                }
                            } else {
                                accelerating = true;
                                accel = acceleration - FixedMath.mulFixed(acceleration, 585 * gear);
                            }
                        } else {
                            accel = deceleration;
                        }
                        int delta = accel * 140 / 1000;
                        carSpeeds[0] += delta;
                        if (carSpeeds[0] < 0) {
                            carSpeeds[0] = 0;
                        }
                        stepDistance = carSpeeds[0] * 140 / 1000;
                        if (carSpeeds[0] > 0) {
                            changeState(2);
                        }
                        this.actor.update();
                        break;
                    }
                case 3:
                    updatePlayer();
                    if (controlMode == 1) {
                        // In controlMode 1, a nonzero sideShift moves the car to the sliding state
                        // 4; with no shift and no speed, it returns to state 1.
                        int shift = sideShift(stepDistance);
                        carPositions[0][0] -= shift;
                        if (shift == 0) {
                            if (carSpeeds[0] == 0) {
                                changeState(1);
                            }
                        } else {
                            onSlide(shift);
                            changeState(4);
                        }
                    }
                    break;
                case 4:
                    {
                        updatePlayer();
                        int shift = sideShift(stepDistance);
                        int currentSegment = getCurrentSectionId();
                        if (currentSegment != lastSegment) {
                            lastSegment = currentSegment;
                            segmentStartTime = ((GameMenuScreen) GameMidlet.engine).gameTime;
                        }
                        curveAngle = getCurrentCurve();
                        // Picks a sideForces entry by speed, capped at 307200, e.g. with 10
                        // entries the bucket is 30720: speed 100000 gives (100000 - 15360) / 30720
                        // = 2, and the cap gives index 9.
                        int bucketSize = 307200 / (sideForces == null ? 1 : sideForces.length);
                        int halfBucket = bucketSize / 2;
                        int speed = 307200;
                        if (carSpeeds[0] < 307200) {
                            speed = carSpeeds[0];
                        }
                        int bucket;
                        if (speed >= bucketSize) {
                            bucket = (speed - halfBucket) / bucketSize;
                        } else {
                            bucket = 0;
                        }
                        short force = sideForces == null ? 0 : sideForces[bucket]; // never assigned: no side force
                        int sign;
                        if (curveAngle >= 0) {
                            sign = 1;
                        } else {
                            sign = -1;
                        }
                        // The force is increased by force times the sine of the curve, scaled down
                        // by 4096, and takes the curve's sign.
                        int push = (force + (sign * force * FixedMath.sinFixed(curveAngle) >> 12)) * sign;
                        // the sideways push builds up over 1.4 s after entering a segment
                        int elapsed = ((GameMenuScreen) GameMidlet.engine).gameTime - segmentStartTime;
                        if (elapsed > 1400) {
                            elapsed = 1400;
                        }
                        // Example: push 3000 with 700 ms in the segment gives a drift of 1500.
                        int drift = push * elapsed / 1400;
                        if (carSpeeds[0] > 0) {
                            // The position moves against both the shift and the drift, and only
                            // while the car moves.
                            carPositions[0][0] += 0 - shift - drift;
                        }
                        // onSlide fires only when the shift flips sign, not when it starts from or
                        // returns to zero.
                        if (lastSideShift != shift) {
                            if (lastSideShift * shift < 0) {
                                onSlide(shift);
                            }
                            lastSideShift = shift;
                        }
                        if (shift != 0) {
                            if (carSpeeds[0] == 0) {
                                changeState(1);
                            }
                            break;
                        }
                        // A zero shift ends the slide: sway and curve are reset and the car goes
                        // back to state 3.
                        setSway(0);
                        curveAngle = 0;
                        changeState(3);
                        break;
                    }
                case 5:
                    {
                        // Crash pause: 22 frames (3080 ms) pass before the car is respawned.
                        crashTimers[0] += 140;
                        int expired;
                        if (crashTimers[0] <= 3000) {
                            expired = 0;
                        } else {
                            expired = 1;
                        }
                        if (expired != 0) {
                            int[] position = carPositions[0];
                            int side;
                            // The car is put back at ±20480 on its own side; an offset of exactly
                            // 0 goes to -20480.
                            if (carPositions[0][0] > 0) {
                                side = 20480;
                            } else {
                                side = -20480;
                            }
                            position[0] = side;
                            clearState();
                            changeState(1);
                        }
                        if (this.actor.getStates()[2]) {
                            this.actor.setAnimation(0, 0, 0, true);
                        }
                        // mulFixed treats 4096 as one (as acceleration - mulFixed(acceleration,
                        // 585 * gear) matching the factor 4096 - 585 * gear shows), so this slides
                        // the car with about 0.8 of the previous step, e.g. 14336 becomes 11466.
                        stepDistance = FixedMath.mulFixed(stepDistance, 3276);
                        this.actor.update();
                        break;
                    }
                case 6:
                    {
                        // Speed falls 5734 per frame but never below 65536.
                        carSpeeds[0] -= 5734;
                        if (carSpeeds[0] < 65536) {
                            carSpeeds[0] = 65536;
                        }
                        stepDistance = carSpeeds[0] * 140 / 1000;
                        FixedMath sprite = this.actor;
                        int[] actorState = sprite.getFlags();
                        short[] table = sprite.getTable();
                        int done;
                        // Done when the current frame, state[11], is the last one: the count read
                        // from the table at offsetOf + 2 * animation + 1, minus 1.
                        if (table[FixedMath.offsetOf(table) + (actorState[9] << 1) + 1] - 1 == actorState[11]) {
                            done = 1;
                        } else {
                            done = 0;
                        }
                        if (done != 0) {
                            coasting = true;
                            this.actor.setAnimation(0, 1, 0, false);
                            int next;
                            // After the animation, a remaining shift leads to sliding (or standing
                            // if stopped); no shift leads to driving.
                            if (sideShift(stepDistance) != 0) {
                                if (carSpeeds[0] != 0) {
                                    next = 4;
                                } else {
                                    next = 1;
                                }
                            } else {
                                setSway(0);
                                curveAngle = 0;
                                next = 3;
                            }
                            changeState(next);
                        }
                        this.actor.update();
                        break;
                    }
                default:
                    break;
            }
            // Crash checks skip the crash state itself and run only in controlMode 1.
            if (carTypes[0] != 5 && controlMode == 1) {
                updateSteering();
                if (isOnSurfaceTwo()) {
                    collisionTime += 140;
                    // Example: seven frames on surface 2 give 980, so the crash fires once the speed
                    // is also above 153600.
                    if (collisionTime >= 800 && carSpeeds[0] > 153600) {
                        this.crashCount++;
                        setFlag(19, true);
                        changeState(5);
                        this.actor.update();
                    }
                } else {
                    collisionTime = 0;
                }
            }
            if (carPositions[0][0] <= 61440) {
                if (carPositions[0][0] < -61440) {
                    carPositions[0][0] = -61440;
                }
            } else {
                carPositions[0][0] = 61440;
            }
            if (state != 0) {
                // The gear is recomputed from the speed every frame except in state 0.
                gear = gearForSpeed(carSpeeds[0]);
            }
            int previousDistance = carPositions[0][1];
            carPositions[0][1] += stepDistance;
            // crossed the start/finish line of the current lap
            if (previousDistance <= (currentLap + 2) * getTrackLength() && carPositions[0][1] > (currentLap + 2) * getTrackLength()) {
                if (currentLap >= 0) {
                    int previousBest = this.bestTime;
                    if (this.bestTime != 0) {
                        // gameMode 1 keeps the fastest single lap; other modes keep the lowest
                        // total race time.
                        if (gameMode() == 1) {
                            this.bestTime = Math.min(this.bestTime, raceTime - lastLapStamp);
                        } else {
                            this.bestTime = Math.min(this.bestTime, raceTime);
                        }
                    } else {
                        // The first time ever recorded is also kept in firstLapTime.
                        BaseScreen.firstLapTime = raceTime;
                        this.bestTime = raceTime;
                    }
                    lastLapStamp = raceTime;
                    // Records and rewards are checked only when the best time improved or was just
                    // set.
                    if (previousBest > this.bestTime || previousBest == 0 && this.bestTime != 0) {
                        if (this.bestTime < recordTimes()[trackIndex()]) {
                            newRecord = true;
                        }
                        // gameMode 2 only signals beating targetTimes[0]; it neither
                        // sets messages nor saves.
                        if (gameMode() != 2) {
                            if (newRecord) {
                                vibrate(1);
                                int allDone;
                                // allDone is set when every track's record equals ten times the
                                // value unpacked from its trackData entry, and it chooses
                                // message 11 over 14.
                                if (recordTimes()[trackIndex()] != 10 * unpack(trackData[trackIndex()], 2)) {
                                    allDone = 0;
                                } else {
                                    allDone = 1;
                                }
                                if (allDone != 0) {
                                    for (int track = 0; track < 18; track++) {
                                        if (track != trackIndex()) {
                                            if (recordTimes()[track] != 10 * unpack(trackData[track], 2)) {
                                                allDone = 0;
                                            } else {
                                                allDone = 1;
                                            }
                                            if (allDone == 0) {
                                                break;
                                            }
                                        }
                                    }
                                }
                                int message;
                                if (allDone != 0) {
                                    message = 11;
                                } else {
                                    message = 14;
                                }
                                setFlag(message, true);
                                // A new record earns 75 points and is saved with the other
                                // records.
                                score += 75;
                            }
                            saveRecords();
                        } else if (this.bestTime < targetTimes[0]) {
                            vibrate(1);
                        }
                    }
                }
                if (currentLap == 0 && lapCount > 1) {
                    // With several laps, racerRanks[0] is kept as the first lap's value.
                    rankAfterFirstLap = racerRanks[0];
                }
                currentLap++;
                updateLap();
                // Message 21 marks the start of the last lap.
                if (lapCount > 1 && currentLap == lapCount - 1) {
                    setFlag(21, true);
                }
                // Each lap gives 175 bonus points while the score is below limits[9] and
                // isChampionship allows it.
                if (limits.length > 9) // hidden table read empty
                if (score < limits[9] && isChampionship()) {
                    score += 175;
                }
                if (currentLap == 1) {
                    // When lap 1 begins, every opponent takes the player's acceleration.
                    for (int racer = 1; racer < racerCount; racer++) {
                        accelerations[racer] = acceleration;
                    }
                }
                if (currentLap > 0) {
                    onEvent(6, 0, 0);
                }
                // gameMode 1 skips lapFinished, setMode and the end-after-lap check.
                if (gameMode() != 1) {
                    if (currentLap > 0) {
                        lapFinished();
                        if (lapsLeft() == 0) {
                            setFlag(0, true);
                        }
                    }
                    setMode(0);
                    if (endAfterLap) {
                        // controlMode 3 keeps updateRace running but turns off the collision
                        // checks and the state-3 side shift, which both need controlMode 1.
                        endRace(12);
                        controlMode = 3;
                    }
                }
            }
        }
    }
}
