/*
 * Abstract screen that also runs as a Runnable and listens to media player events; its static
 * fields are shared by every instance. The tables are built in static initializers when the class
 * loads, so they exist before any instance runs.
 */
package unnamed;
import javax.microedition.media.PlayerListener;

public abstract class GameScreen extends BaseScreen implements Runnable, PlayerListener {


    public static final short[] encodedLabels;
    static {
        encodedLabels = charsToShorts( 211, "" );
    }

    private static short[] sideForces;
    static {
        sideForces = charsToShorts( 12, "" );
    }

    private static boolean busy = false;
    private static boolean looping = false;
    /**
     * Five values in ascending order.
     */
    private static int[] breakpoints = new int[]{ 12288, 32768, 45056, 102400, 139264 };

    private static short[] curveTable;
    static {
        curveTable = charsToShorts( 284, "" );
    }

    private static int[] buffer2;
    static {
        buffer2 = new int[]{};
    }

    /**
     * All 91 flags start false; valid indices are 0 to 90.
     */
    private static boolean[] hiddenTypes = new boolean[91];
    private static int bonusLevel = 0;

    private static short[][] encodedMenus;
    static {
        // Five rows, each built with its own count argument.
        encodedMenus = new short[][]{
            charsToShorts( 33, "" ),
            charsToShorts( 39, "" ),
            charsToShorts( 45, "" ),
            charsToShorts( 51, "" ),
            charsToShorts( 57, "" )
        };
    }

    public static short[] encodedTitles;
    static {
        encodedTitles = charsToShorts( 393, "" );
    }

    public static int altLevel = 0;
    /**
     * Starts at 2, while altLevel starts at 0.
     */
    public static int level = 2;
    static int altRating = 0;
    static boolean autoThrottle = true;
    static int rating = 200;
}
