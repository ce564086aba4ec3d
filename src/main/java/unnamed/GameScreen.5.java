/*
 * Keeps per-car state in parallel arrays sized by allocateCars, and turns per-track packed data
 * into a set of two-pixel-tall road images plus per-row arrays sized by the screen width. The
 * no-argument constructor chains through the one-flag and two-flag forms, so the packed tables and
 * neighbour fields are set before the link offsets and activeCount. Segment helpers index segment
 * data through segmentOrder at currentSegment. Fixed statics provide stat rows of seven columns
 * and curve rows of six. Subclasses supply lane values, limits and counts through the abstract
 * getters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public abstract class GameScreen extends BaseScreen implements Runnable, PlayerListener {
	private static boolean looping;
	private boolean finished;
	private static int lastSideShift;
	private int[] indexTable;
	private static int[] targetGaps;
	private int gearIndex;
	private int[] respawnTimers;
	private short[] dragTable;
	private int[] linkOffsets;
	private static boolean busy;
	private boolean throttleOn;
	private boolean dirty;
	private int curveAngle;
	private byte[] rowColorIndex;
	private int groundY;
	private int checkpoint;
	private static int[] breakpoints;
	public int activeCount;
	protected int[] baseColors;
	public int laneWidthMargin;
	protected int slotCount;
	private int trackLength;
	private int carAhead;
	public int catchDistance;
	int[] carModes;
	private int[] maxSpeeds;
	private int[] accelerations;
	private static short[] curveTable;
	private static short[][] charTable;
	private int hillScroll;
	protected int[][] carPositions;
	private AssetLoader[] roadSprites;
	int[][] prevCarPositions;
	private Image[] roadImages;
	protected short[] carRanks;
	private short[] rowPositions;
	private int[] rowDepths;
	public int cycleCount;
	int[] carAngles;
	public int[] carSpeeds;
	protected byte[] segmentOrder;
	private byte[] rowSegments;
	private short[] rowOffsets;
	private byte[] rowImageBase;
	protected int frameAdvance;
	private byte[] rowImageScale;
	private int followerState;
	int[] segmentLengths;
	private int cursor;
	private int topSpeed;
	private int collisionTimer;
	private int driftStartTicks;
	private AssetLoader carModel;
	int currentSegment;
	protected int wobble;
	public static AssetLoader[] sprites;
	AssetLoader backgroundSprites;
	int weather;
	int[] cursors;
	public static int startY;
	int carCount;
	public static int altLevel;
	public static int level;
	short[] rankHistory;
	boolean complete;
	private static short[][] boostTable;
	public static int[] palette;
	static int altRating;
	static int rating;
	private static int[] endTimes;
	private static int prevLevelTwo;
	private static int prevLevelOne;
	private int prevCarBehind;
	private int prevCarAhead;
	private int carBehind;
	private int sameLeadFrames;
	private int markerOffset;
	private short[] shortSource;
	private long lastTimestamp;
	protected int roadHalfWidth;

	protected static short[] levelThresholds;

	/**
	 * diff is the chosen side, plus or minus 40960, minus the player's x, so it is 40960 when dir
	 * is positive and x is 0, and it shrinks as x nears that side. diff and 81920 then scale the
	 * volume read with 163840.
	 */
	private void onSlide(int dir) {
		int diff = dir > 0 ? 1 * 40960 : -1 * 40960;
		diff -= this.carPositions[0][0];
		this.setVolume(AssetLoader.mulDiv(this.getVolume(163840), diff, 81920));
	}

	/**
	 * Keeps the angle within minus and plus (1072 - margin), so a margin of 72 allows plus or
	 * minus 1000. If the bounds cross, the lower-bound check runs last and wins.
	 */
	protected final void clampCarAngle(int id, int margin) {
		if (this.carAngles[id] > 1072 - margin) {
			this.carAngles[id] = 1072 - margin;
		}
		if (this.carAngles[id] < -1072 + margin)
			this.carAngles[id] = -1072 + margin;
	}

	/**
	 * The first loop walks x back to 0 or below, so tiling starts at or left of the edge; for x 25
	 * and spacing 10, tiles go at -5, 5, 15 and on. A spacing of zero or less draws nothing, which
	 * also keeps both loops from running forever.
	 */
	private final void drawTiled(Graphics g, int frame, int x, int y, int spacing) {
		if (spacing > 0) {
			for (; x > 0; x -= spacing)
				;
			for (; x < super.height; x += spacing)
				if (x + spacing > 0)
					backgroundSprites.draw(g, frame, -1, x, y);
		}
	}

	/**
	 * Ratings are floored at 200, so lastLevel is never below 2; 350 gives level 3.
	 */
	public static void setRating(int value) {
		if (value < 200)
			value = 200;
		rating = value;
		lastLevel = rating / 100;
	}

	/**
	 * Unlike setRating, there is no floor here.
	 */
	public static void setAltRating(int value) {
		altRating = value;
		lastAltLevel = altRating / 100;
	}

	/**
	 * currentSegment is a position in segmentOrder, not a segment index, so all three lookups go
	 * through playerSegment.
	 */
	protected final int currentSegmentLength() {
		return this.segmentLengths[this.playerSegment()];
	}

	protected final int playerSegment() {
		return this.segmentOrder[this.currentSegment];
	}

	protected final int currentSegmentCurve() {
		return this.segmentCurves[this.playerSegment()];
	}

	/**
	 * rankHistory is dropped before copyLevelHistory runs.
	 */
	protected final void clearRankHistory() {
		this.rankHistory = null;
		this.copyLevelHistory();
	}

	protected final void markComplete() {
		this.setPhase(0);
		this.complete = true;
		cycleCount = 0;
	}

	/**
	 * Only slot 0 is reset, and carAngles and carSpeeds must already exist, so allocateCars has to
	 * run first.
	 */
	private void resetState() {
		this.wobble = 0;
		this.frameAdvance = 0;
		this.resetSlot(0);
		this.gearIndex = 0;
		this.collisionTimer = 0;
		this.throttleOn = true;
		this.finished = false;
		this.cursor = 0;
		this.setStage(0);
		this.dirty = false;
	}

	public GameScreen() {
		this(false);
		this.linkOffsets = new int[3];
		this.activeCount = -1;
	}

	protected final int getTopSpeed() {
		return this.topSpeed;
	}

	protected final int getFrameAdvance() {
		return this.frameAdvance;
	}

	/**
	 * super.paused chooses altLevel over level.
	 */
	private int getLevel() {
		return super.paused ? altLevel : level;
	}

	/**
	 * True only when classifySurface returns 2.
	 */
	protected final boolean isOnSurfaceTwo() {
		int stage = this.classifySurface();
		if (stage != 2)
			return false;
		return true;
	}

	private static int rowAtDepth(int param) {
		// Negative results are clamped to row 0.
		param = BaseScreen.screenWidth - BaseScreen.scaleValue(BaseScreen.baseHeight - 4096 * 4, param);
		if (param >= 0)
			return param;
		else
			return 0;
	}

	private static int computeAlpha(int param) {
		// The input is scaled by 4096 over 4096*54 and capped at 4096. It is then mapped onto the
		// range from 0 to the top byte of palette[16]. Shift binds tighter than the mask, so the
		// byte is taken after the shift by 24.
		param = AssetLoader.mulDiv(param, 1 * 4096, 1 * 4096 * 54);
		if (param > 4096)
			param = 4096;
		param = AssetLoader.interpolate(0, param, 0, (0xFF & GameScreen.palette[16] >> 24), 0xFF);
		return param;
	}

	protected static void initTileTable() {
		boostTable = new short[][] {
		};
	}

	protected static void initTables() {
		levelThresholds = new short[] {
		};
		charTable = new short[][] {
		};
	}

	/**
	 * The drag table is read from offset 0 of its packed string and shortSource from offset 6.
	 * Both behind fields start at -1, while both ahead fields start at 0.
	 */
	public GameScreen(boolean flag) {
		this(false, false);
		this.dragTable = GameScreen.charsToShorts(0, "");
		this.curveAngle = 0;
		this.dirty = false;
		this.checkpoint = 0;
		this.carAhead = 0;
		this.prevCarAhead = 0;
		this.carBehind = -1;
		this.prevCarBehind = -1;
		this.shortSource = GameScreen.charsToShorts(6, "");
	}

	/**
	 * Every per-car array is replaced, so old car state is lost. targetGaps is static, so all
	 * instances share it, and each call reallocates it.
	 */
	protected final void allocateCars(int count) {
		this.carCount = count;
		carModes = new int[this.carCount];
		carPositions = new int[this.carCount][2];
		prevCarPositions = new int[this.carCount][2];
		carAngles = new int[this.carCount];
		carSpeeds = new int[this.carCount];
		respawnTimers = new int[this.carCount];
		maxSpeeds = new int[this.carCount];
		carRanks = new short[this.carCount];
		targetGaps = new int[this.carCount];
		accelerations = new int[this.carCount];
		lastTimestamp = -1;
	}

	private void resetSlot(int i) {
		carAngles[i] = 0;
		carSpeeds[i] = 0;
	}

	/**
	 * Rows are seven entries wide, so getStat(2, 3) reads index 17.
	 */
	public static int getStat(int row, int column) {
		return statTable[row * 7 + column];
	}

	public static int getCurveValue(int row, int column) {
		return 1 * curveTable[row * 6 + column];
	}

	public static int getCurveTail(int row, int column) {
		// Reads index row*6 + 2 + column, so column 1 is column 3 of the row. For example, row 1
		// with column 1 gives index 9.
		return 1 * curveTable[row * 6 + 3 + column - 1];
	}

	public final int getCarRank(int i) {
		return carRanks[i];
	}

	public abstract int getLaneValue(int lane);

	public GameScreen(boolean flag, boolean flag2) {
	}

	public final void updateLaneWidth() {
		carModel.transform(1, super.projection, 0);
		int depth = super.projection[2];
		int focal = BaseScreen.focalLength;
		int center = BaseScreen.screenWidth >> 1;
		int base = BaseScreen.project(center, focal);
		// The margin is nine tenths of the projected width of the model's depth, truncated by
		// integer division; a projected difference of 50 gives 45. catchDistance takes the same
		// value.
		laneWidthMargin = 9 * (BaseScreen.project(center + depth, focal) - base) / 10;
		catchDistance = laneWidthMargin;
	}

	private static void resetFlags() {
		busy = false;
		looping = false;
	}

	/**
	 * Reads a short array packed in a string: the char at the offset holds the
	 * length, the following chars hold the values.
	 */
	public static short[] charsToShorts(int offset, String s) {
		// The char at offset is the count, so the string must hold offset + 1 + length chars or
		// charAt throws.
		char length = s.charAt(offset);
		short[] result = new short[length];
		int n = 0;
		offset++;
		for (; n < length; n++) {
			// The cast keeps 16 bits, so chars above 32767 come out negative.
			result[n] = (short) s.charAt(offset);
			offset++;
		}
		return result;
	}

	public final char[] formatLastStat(int row) {
		return BaseScreen.formatNumber(getStat(row, 6));
	}

	public final char[] formatFirstStat(int row) {
		return BaseScreen.formatNumber(getStat(row, 0));
	}

	public final char[] formatAdjustedStat(int row) {
		// Column 5 is shown with 85 added.
		return BaseScreen.formatNumber(getStat(row, 5) + 85);
	}

	protected final int[] getPlayerPosition() {
		return carPositions[0];
	}

	protected final int[] getCarPosition(int i) {
		return carPositions[i];
	}

	public abstract int getMaxX();

	public abstract int getMaxY();

	public abstract int getPlayerRider();

	public abstract int getColCount();

	protected abstract int getDepth();

	public abstract int getFrameCount();

	protected final void buildRoadImages(int track) {
		String s = null;
		// Clearing the low bit rounds the column count down to even, for example 121 to 120. Each
		// roadSprites entry then serves two adjacent columns.
		int columnCount = (BaseScreen.screenWidth - BaseScreen.scaleValue(0, 221184)) + 1;
		columnCount -= columnCount & 1;
		this.roadSprites = new AssetLoader[columnCount >> 1];
		// Tracks 0 to 17 each select a packed string. Any other value leaves s null.
		switch (track) {
		case 0:
			s = "";
			break;
		case 1:
			s = "";
			break;
		case 2:
			s = "";
			break;
		case 3:
			s = "";
			break;
		case 4:
			s = "";
			break;
		case 5:
			s = "";
			break;
		case 6:
			s = "";
			break;
		case 7:
			s = "";
			break;
		case 8:
			s = "";
			break;
		case 9:
			s = "";
			break;
		case 10:
			s = "";
			break;
		case 11:
			s = "";
			break;
		case 12:
			s = "";
			break;
		case 13:
			s = "";
			break;
		case 14:
			s = "";
			break;
		case 15:
			s = "";
			break;
		case 16:
			s = "";
			break;
		case 17:
			s = "";
			break;
		}
		byte buf[] = AssetLoader.encodeString(s);
		for (int j = 0; j < columnCount; j++) {
			// Each column gets its own copy of the encoded bytes.
			byte bufCopy[] = new byte[buf.length];
			int k = j >> 1;
			System.arraycopy(buf, 0, bufCopy, 0, buf.length);
			int columnAngle = BaseScreen.angleAt(BaseScreen.screenWidth - j, 0);
			int columnScale = BaseScreen.sineOf(16384, columnAngle) * 40960 / 16384;
			int columnAlpha = GameScreen.computeAlpha(columnAngle);
			// Only the first column of each pair creates the sprite, so a pair uses the even
			// column's scale and alpha.
			if (this.roadSprites[k] == null)
				this.roadSprites[k] = new AssetLoader(bufCopy, columnScale, 1 * 4096, GameScreen.palette[16], columnAlpha, false);
			// roadHalfWidth comes from the first sprite's width in 12-bit fixed point, divided by
			// its scale and by the screen width, then multiplied by 40960 with the 12-bit shift
			// removed.
			if (j == 0) {
				this.roadHalfWidth = this.roadSprites[0].image.getWidth() << 12;
				this.roadHalfWidth = AssetLoader.div(this.roadHalfWidth, columnScale);
				this.roadHalfWidth = AssetLoader.div(this.roadHalfWidth, BaseScreen.screenWidth << 12);
				this.roadHalfWidth = (this.roadHalfWidth * 40960) >> 12;
			}
		}

		this.roadImages = new Image[this.roadSprites.length];
		for (int k = 0; k < this.roadSprites.length; k++) {
			// The inner loop runs once, so each image holds only the top two pixel rows of its
			// sprite. The sprite is released afterwards, and only roadImages remain.
			for (int j = 0; j < 1; j++) {
				Image img = this.roadImages[k + j] = Image.createImage(this.roadSprites[k].image.getWidth(), 2);
				img.getGraphics().drawImage(this.roadSprites[k].image, 0, j * -2, Graphics.TOP | Graphics.LEFT);
			}

			this.roadSprites[k] = null;
		}
		this.roadSprites = null;
		// The per-row tables get one entry per unit of screenWidth.
		this.rowOffsets = new short[BaseScreen.screenWidth];
		this.rowImageBase = new byte[BaseScreen.screenWidth];
		this.rowImageScale = new byte[BaseScreen.screenWidth];
		this.rowSegments = new byte[BaseScreen.screenWidth];
		this.rowPositions = new short[BaseScreen.screenWidth];
		this.rowColorIndex = new byte[BaseScreen.screenWidth];
		this.rowDepths = new int[BaseScreen.screenWidth];
	}

}
