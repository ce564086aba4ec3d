package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class BaseScreen extends Canvas implements Runnable {
    private static final String[] demoCodes;
    public static final short[] frameData;
    protected static int difficultyLevel;
    private int cursor;
    private static int[] distTable;
    private static int[] frameCounts;
    private static short[] glyphData;
    private static boolean paused;
    private static short[] curveSteps;
    private static short[] collisionData;
    private static int[] buffer;
    private static int counter2;
    private static int phase2;
    private static int level;
    private static boolean finished;
    private static int counter;
    private static short[][] enemyRows;
    public static short[] costs;
    public static int bufferSize;
    public static int cursor2;
    public static int levelHigh;
    static int lastKey;
    static int hiScore;
    static boolean enabled;

    static {
        buffer = new int[]{};
        demoCodes = new String[]{"", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""};
        bufferSize = 20480;
        counter2 = 0;
        phase2 = 0;
        level = 0;
        curveSteps = readShortArray(12,
                "");
        frameData = readShortArray(160,
                "");
        collisionData = readShortArray(233,
                "");
        costs = readShortArray(342,
                "");
        enabled = true;
        distTable = new int[]{};
        frameCounts = new int[]{12288, 32768, 45056, 102400, 139264};
        glyphData = readShortArray(361,
                "");
        difficultyLevel = 100;
        paused = false;
        finished = false;
        counter = 0;
        cursor2 = 0;
        lastKey = 0;
        levelHigh = 2;
        hiScore = 200;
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
}
