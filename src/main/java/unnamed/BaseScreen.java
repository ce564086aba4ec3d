package unnamed;

import com.samsung.util.AudioClip;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Abstract Canvas that is also a Runnable but declares no methods of its own, so any concrete
 * subclass must supply run() and Canvas's paint(Graphics); the class body holds only the state
 * those subclasses work with.
 */
public abstract class BaseScreen extends Canvas implements Runnable {
	
	/**
	 * Marked volatile so that a write made on one thread, such as the one executing run(), is seen
	 * by reads on another thread without extra locking; volatile does not make compound updates
	 * such as increments atomic.
	 */
	volatile int threadState;
	volatile boolean running;
	/**
	 * Static fields from here on belong to the class rather than to an object, so every subclass
	 * instance shares one copy and their values outlive any single screen object.
	 */
	private static final String[] demoCodes;
	public static final short[] frameData;
	/**
	 * Protected static, so subclasses in other packages can read and change these shared values
	 * directly.
	 */
	protected static int difficultyLevel;
	protected static short[] limits;
	protected static boolean coasting;
	private static short[][] curveTable;
	private static int[] distTable;
	private static int[] frameCounts;
	private static short[] glyphData;
	private static int lastOffset;
	private static int budgetTotal;
	private static int[] animSteps;
	private static int baseSpeed;
	private static int cameraY;
	private static boolean paused;
	private static short[] curveSteps;
	private static short[] collisionData;
	private static int[] buffer;
	/**
	 * Starts at -1 rather than the default 0, a value that can never be a valid array index.
	 */
	private static int activeSlot2 = -1;
	private static int counter2;
	private static int phase2;
	private static int level;
	private static boolean finished;
	private static int counter;
	private static int lastBaseLevel;
	private static int bossPhase;
	private static short[][] enemyRows;
	private static short[][] itemRows;
	public static short[] costs;
	/**
	 * Seven language-region tags with English first at index 0; the field is neither final nor
	 * private, so other code can replace the array or change its entries.
	 */
	public static String[] languageCodes = {
		"en-GB", "fr-FR", "it-IT", "de-DE", "es-ES", "pt-PT", "pl-PL"
	};
	public static AudioClip[] clips;
	public static int[] clipLengths;
	public static int[] clipVolumes;
	public static int bufferSize;
	public static int elapsedTicks;
	/**
	 * Reference-typed fields without an initializer, like this array, start as null and must be
	 * assigned before use; numeric fields start at 0 and booleans at false.
	 */
	public static int[] keyStates;
	public static int cursor2;
	public static int levelHigh;
	public static int fps;
	public static int lineHeight;
	static int cursorX;
	static int alphaLevel;
	static int finishCount;
	static int lastKey;
	static int hiScore;
	static boolean enabled;
	/**
	 * Instance fields from here on are held per object, so each subclass instance keeps its own
	 * copy, unlike the static fields above.
	 */
	protected int[][] carPositions;
	protected short[] bonusIds;
	protected short bonusId;
	protected int hitCount;
	protected int mapHeight;
	protected int holdTime;
	protected long startTime;
	protected long elapsedTime2;
	protected int[] accumA;
	protected int[] accumB;
	protected int limitBound;
	protected int[][] cellMatrix;
	protected int health;
	protected int scrollX;
	protected int damage;
	protected boolean crashed;
	protected int animFrame;
	protected boolean drifting;
	private int cursor;
	private long elapsedTime;
	private boolean hasFocus;
	private char[][] lines;
	private int bufferCount;
	private GameObject fontRef;
	private char[][] glyphs;
	private boolean muted;
	private int focusIndex;
	private int fontHeight;
	private int menuIndex;
	private int baseTime;
	private int boostTime;
	private int boostState;
	private int menuTop;
	private int[] columnWidths;
	private int[] accelerations;
	private GameObject[] enemies;
	private GameObject[] altSprites;
	private String[] names;
	private String title;
	private int digitLimit;
	private char[][] textLines;
	private StringBuffer pendingText;
	private int lineSpacing;
	private Vector commandQueue;
	private int charIndex;
	private int charGroup;
	private int cursorI;
	private int languageIndex;
	private int baseX;
	private GameObject activeActor;
	private boolean inAir;
	private long eventTimer;
	private int delayTicks;
	private long elapsed;
	private boolean dirty2;
	private int lateralVelocity;
	private Vector dataBuffer2;
	private int choiceCount;
	private int energy;
	private boolean cursorAtEnd;
	private int cursorY2;
	private int bitFlags;
	private int bonusCount;
	private boolean driftActive;
	private int[] counters;
	private short[] colorBuffer;
	private int pageHeight;
	private int colCount;
	private int baseY;
	private int depth;
	private long markTime;
	private long gameStart;
	private long lastTick;
	private int fontHeight2;
	private int cooldown;
	private boolean dirty;
	private int cachedHeight;
	private int activeSlot;
	private int lastSlot;
	private int animOffset;
	private int defense;
	private int lastIndex;
	private int coinCount;
	private int blockTicks;
	private int ammo;
	private int lastIndexD;
	private int flags;
	private int boostTime2;
	private int cooldownTicks;
	private int cursorX2;
	private int carAIState;
	private int pulseTime;
	private short[] frameBuffer;
	private int cursorY;
	char[] titleChars;
	/**
	 * Fields with no access modifier, like this one, are visible to any class in the same package
	 * as well as to this class and its subclasses there.
	 */
	Thread gameThread;
	byte[] dataBuffer;
	long deadline;
	int animStep;
	char[] charSet;
	char[] emptyChars;
	int bossHealth;
	int[] carTypes;
	int[][] history;
	int[] flagsArr;
	short[] bonusTable;
	boolean loaded;
	Object lock;
	int bonusTimer;
	int knockback;
	int score;
	int fadeTimer;
	byte[] inBuffer;
	/**
	 * Public fields from here on can be read and written by any code that holds a reference to the
	 * screen object.
	 */
	public GameObject currentMap;
	public int cursorStep;
	public int cooldown2;
	public boolean finished2;
	public boolean demoMode;
	public int levelId;
	public boolean hardMode;
	public boolean hasSound;
	public boolean muted2;
	public boolean bossAlive;
	public boolean dataBReady;
	public char[] inputText;
	public char[] altInputText;
	public int pageCount;
	public int animSpeed;
	public char[] textChars;
	public int[] carSpeeds;
	public int phase;
	public short[] paletteData;
	public int activeIndex;
	public boolean fadeOut;
	public int hitCount2;
	public int bestTime;
	public int bufferSize2;
	public int carHalfWidth;
	public int carHalfLength;
	public byte[] keyFlags;
	public int frameCounter;
	public GameObject cameraTarget;

}
