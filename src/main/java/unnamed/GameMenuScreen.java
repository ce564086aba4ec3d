package unnamed;

/**
 * Interim head of the concrete game canvas: the MenuScreen and RaceMenuScreen pieces join here,
 * under TrackRenderer. For now it holds only what BaseScreen reads.
 */
public abstract class GameMenuScreen extends TrackRenderer {
    /**
     * Difficulty chosen in the menus; addBonus(2) pays by it.
     */
    public static int difficulty;
    /**
     * Race clock in milliseconds; updateRace times the drift ramp of a curve against it.
     */
    public int gameTime;
}
