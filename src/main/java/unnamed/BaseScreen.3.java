package unnamed;

import com.samsung.util.AudioClip;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Canvas implements Runnable {
	volatile int dirtyFlag;
	volatile boolean running;
	protected static short[] limits;
	private static short[][] curveTable;
	private static int[] distTable;
	private static int[] frameCounts;
	private static int budgetTotal;
	private static int[] animSteps;
	private static int cameraY;
	private static boolean paused;
	private static short[] collisionData;
	private static int[] buffer;
	private static int activeSlot2 = -1;
	private static int counter2;
	private static int phase2;
	private static int level;
	private static boolean finished;
	private static int lastBaseLevel;
	private static int bossPhase;
	private static short[][] enemyRows;
	private static short[][] itemRows;
	public static AudioClip[] clips;
	public static int bufferSize;
	public static int elapsedTicks;
	public static int lineHeight;
	static int cursorX;
	static int alphaLevel;
	static int finishCount;
	static int lastKey;
	static int hiScore;
	protected int[][] carPositions;
	protected short[] bonusIds;
	protected int limitBound;
	private int cursor;
	private long elapsedTime;
	private boolean hasFocus;
	private int bufferCount;
	private char[][] glyphs;
	private boolean muted;
	private int focusIndex;
	private int menuIndex;
	private int boostState;
	private int menuTop;
	private int[] columnWidths;
	private int[] accelerations;
	private FixedMath[] enemies;
	private FixedMath[] altSprites;
	private String[] labels;
	private String title;
	private int digitLimit;
	private char[][] textLines;
	private int lineSpacing;
	private Vector commandQueue;
	private int charIndex;
	private int charGroup;
	private int cursorI;
	private int actionFlags;
	private int baseX;
	private int delayTicks;
	private long elapsed;
	private Vector dataBuffer2;
	private int choiceCount;
	private int cursorY2;
	private int bitFlags;
	private int bonusCount;
	private short[] colorBuffer;
	private int pageHeight;
	private int colCount;
	private int baseY;
	private int fontHeight2;
	private boolean dirty;
	private int activeSlot;
	private int lastSlot;
	private int animOffset;
	private int lastIndex;
	private int coinCount;
	private int blockTicks;
	private int lastIndexD;
	private short[] frameBuffer;
	public FixedMath currentMap;
	public int cooldown2;
	public int levelId;
	public int pageCount;
	public int animSpeed;
	public char[] textChars;
	public int activeIndex;
	public boolean fadeOut;
	public int bufferSize2;
	public int carHalfWidth;
	public byte[] keyFlags;
	Thread gameThread;
	byte[] dataBuffer;
	long deadline;
	int animStep;
	char[] charSet;
	char[] emptyChars;
	int tickCount;
	short[] history;
	Object keyLock;
	int waitTicks;
	int menuState;
	byte[] previousKeyFlags;

	public abstract void updateFrame();

	protected abstract void onStart();

	protected abstract void onStateChange(int p0);

	public abstract void setMode(int p0);

	public abstract void resetState();

	public abstract void paintScreen(Graphics p0);

	public abstract int getValue(int p0);

	protected abstract int getCount();

	public abstract int getScore();

	protected abstract int getLevelCount();

	protected abstract int getScreenId();

	protected abstract int getTrackId();

	protected abstract int getLapCount();

	public abstract int getSpeed();

	protected abstract int getGear();

	public abstract int getPosition();

	protected abstract int getTimeLeft();

	public abstract int getDistance();

	public abstract void updateObject(FixedMath p0, int p1);

	public abstract void placeObject(FixedMath p0, int p1);

	public abstract boolean saveSettings(DataOutputStream p0);

	public abstract void loadSettings(DataInputStream p0);

	public abstract void loadProgress(DataInputStream p0);

	public abstract void moveObject(FixedMath p0, int p1);

	public abstract void removeObject(FixedMath p0, int p1);

	protected abstract void setOption(int p0, boolean p1);

	public abstract void showMessage(String p0);

	public abstract short[] getTileData();

	protected abstract FixedMath createObject();

	public abstract FixedMath getPlayer();

	public abstract void handleCommand(int p0);

	public abstract void selectItem(int p0);

	public abstract void startLevel(int p0);

	public abstract boolean isFinished();

	protected abstract boolean isLoaded();

	protected abstract boolean isReady();

	protected abstract int getOption(int p0);

	protected abstract int[] getRowData(int p0);

	public abstract int[] getScores();

	public abstract int[] getTimes();

	public abstract int[] getOffsets();

	public abstract boolean isSoundOn();

	protected abstract boolean isRunning();

	public abstract boolean isVibrationOn();

	protected abstract boolean hasSave();

	protected abstract boolean isGameOver();

	protected abstract boolean isPausedState();

	protected abstract boolean canContinue();

	public abstract FixedMath getObject(int p0);

	public abstract void startGame();

	protected abstract void loadResources();

	public abstract void stopGame();

	public abstract boolean isUnlocked(int p0);

	public abstract boolean saveProgress(DataOutputStream p0);

	protected abstract FixedMath createPlayer();

	protected abstract void setTile(int p0, int p1, int p2);

	public abstract void drawObject(Graphics p0, FixedMath p1, int p2);

	public abstract char[][] wrapText(char[] p0, char[][] p1, int p2, int p3, int p4, FixedMath p5, boolean p6);

	public abstract void attachData(FixedMath p0, int p1, Object p2);

	public abstract char[][] splitText(char[] p0, char[][] p1, FixedMath p2);

	public abstract void pauseGame();

	protected abstract void unloadResources();

	public abstract void resumeGame();

	public abstract void exitGame();

	private static void resetFlags() {
		finished = false;
		paused = false;
	}

	public final void clearBuffers() {
		previousKeyFlags = new byte[23];
		keyFlags = new byte[23];
		keyLock = new Object();
	}

	public final void sizeChanged(int paramInt1, int paramInt2) {
	}

	public final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		drawPanelArea(graphics, 0, y, 240, height, false);
	}

	public final void showTextBox(int paramInt1, int paramInt2, char[] text, char[][] lines, int paramInt3,
			FixedMath target) {
		layoutTextBox(paramInt1, paramInt2, text, lines, paramInt3, target, true);
	}

	private synchronized void dispatchCommand(int paramInt) {
		handleCommand(paramInt);
	}

	// Returns 0 when the divisor is zero.
	public static final int scaleValue(int value, int index) {
		if (index != 0) {
			return FixedMath.divide(value, index);
		}
		return 0;
	}

	public char[] getLabel(int paramInt) {
		return getTextLines(lookupKernel(paramInt, 5) + 85);
	}

	public char[] getName(int paramInt) {
		return getTextLines(lookupKernel(paramInt, 0));
	}

	public char[] getDescription(int paramInt) {
		return getTextLines(lookupKernel(paramInt, 6));
	}

	// The constructors only chain to one another; their flags are ignored.
	protected BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9) {
		setFullScreenMode(true);
	}

	protected void resetBuffers() {
		history = null;
		ensureHistory();
	}

	protected int[] getPlayerPositions() {
		return carPositions[0];
	}

	protected int[] getRow(int paramInt) {
		return carPositions[paramInt];
	}

	public int getGlyphWidth(int paramInt) {
		return bonusIds[paramInt];
	}

	public static int scaleByWidth(int paramInt) {
		return (paramInt * 320 + 160) / 320;
	}

	public static int scaleByHeight(int paramInt) {
		return (paramInt * 240 + 120) / 240;
	}

	public static int scaleByHeightAlt(int paramInt) {
		return (paramInt * 240 + 120) / 240;
	}

	public static void setMaxWidth(int paramInt) {
		if (paramInt < 200) {
			paramInt = 200;
		}
		hiScore = paramInt;
		bossPhase = paramInt / 100;
	}

	public static void setMinWidth(int paramInt) {
		lastKey = paramInt;
		lastBaseLevel = paramInt / 100;
	}

	private static void setScrollYTracked(int paramInt) {
		level = phase2;
		phase2 = paramInt;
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
		animOffset = 0;
		lastIndexD = 0;
		lastIndex = -1;
		coinCount = -1;
		frameBuffer = readShortArray(6, "");
	}

	protected BaseScreen(boolean p1, boolean p2, boolean p3, boolean p4, boolean p5,
			boolean p6, boolean p7, boolean p8, boolean p9, boolean p10,
			boolean p11, boolean p12, boolean p13, boolean p14, boolean p15,
			boolean p16, boolean p17) {
		this(false, false, false, false, false, false, false, false, false, false, false, false, false);
		dataBuffer = new byte[0];
		deadline = -1;
		dirtyFlag = 0;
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
		actionFlags = 0;
	}

	public BaseScreen(boolean p1) {
		this(false, false);
	}

	public final void keyReleased(int paramInt) {
		setKeyState(paramInt, 2);
	}

	public final void addMessage(String paramString) {
		commandQueue.addElement(paramString);
		cursorI = Math.max(paramString.length(), cursorI);
	}

	public final void decayCooldown() {
		this.activeIndex = Math.max(this.activeIndex - 1, 0);
	}

	protected final void resetLayout() {
		cursorX = 0;
		alphaLevel = 16384;
		elapsedTicks = -bufferSize;
		animStep = 0;
		baseX = 240 - finishCount >> 1;
		delayTicks = pageCount - finishCount;
		choiceCount = 0;
		cursorY2 = 0;
		pageHeight = baseY / 3;
	}

	public final void clearContent()
	{
		this.dataBuffer2 = null;
		this.levelId = 0;
		this.currentMap.getValues()[1] = 0;
		this.currentMap.attachments[6] = null;
		this.currentMap.setText((char[]) null, -3);
		this.currentMap.setCaption(null, -3);
		this.currentMap.setFrame(-1);
		this.currentMap.setTarget(-1);
		this.currentMap.reset();
	}

	public final void initText()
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
		this.muted = true;
		this.textChars = new char[0];
		this.emptyChars = new char[0];
		this.lineSpacing = 10;
		this.animSpeed = 15;
	}

	protected static void initSpriteTable()
	{
		itemRows = new short[][] {};
	}

	protected static void initShortTables()
	{
		limits = new short[] {};

		curveTable = new short[][] {};
	}

	public static boolean loadAudio(byte[] arrayOfByte, int paramInt)
	{
		try
		{
			clips[paramInt] = new AudioClip(1, arrayOfByte, 0, arrayOfByte.length);
		}
		catch (IllegalArgumentException localIllegalArgumentException) {
			return false;
		}
		catch (NullPointerException localNullPointerException) {
			return false;
		}
		catch (ArrayIndexOutOfBoundsException ignored) {
			return false;
		}
		return true;
	}

	public final void setPaused(boolean paramBoolean)
	{
		running = false;
		wakeLoop();
		if (Thread.currentThread() != gameThread)
		{
			try
			{
				gameThread.join();
			}
			catch (Exception localObject)
			{
			}
		}
	}
}
