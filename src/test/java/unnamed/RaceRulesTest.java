/*
 * Checks race rules on one quick race on the first circuit, started once from the main menu
 * through RaceTest's helpers. Keys go through the emulator, but where a rule needs a place on the
 * track the tests write straight into the running game's arrays. Element 0 of a carPositions row
 * is the bike's place across the road and element 1 its distance along the track. Private game
 * methods such as getSpeedLimit and getTrackLength are reached through RaceTest.call. The tests
 * run in name order on the same race, so each one sees the lap, place and state the one before
 * left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the race jobs rest on, on a quick race started from the main menu: speed and its
 * limits, crash and respawn, laps and the best lap, and the riders' order. Keys go to the canvas;
 * where a rule needs a place on the track, the race fields are set on the running canvas.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceRulesTest {
    /**
     * Set once in startARace and shared by all tests, which change its lap field directly.
     */
    static GameMenuScreen game;

    @BeforeClass
    public static void startARace() throws Exception {
        game = Phone.toMainMenu();
        RaceTest.quickRace(0);
        RaceTest.startAtIntro();
    }

    static int[] player() throws Exception {
        // Row 0 is the player's car; unlike RaceTest.position this returns the live array, so
        // writes move the bike.
        return ((int[][]) Phone.field("carPositions"))[0];
    }

    static int speed() throws Exception {
        return RaceTest.speed();
    }

    static int state() throws Exception {
        // Element 0 holds the player's race state; 5 is the value the crash forced below puts
        // there.
        return ((int[]) Phone.field("carTypes"))[0];
    }

    static int call(String method) throws Exception {
        return ((Integer) RaceTest.call(method)).intValue();
    }

    /** Puts the player just before the line that ends lap `lap` (the start line for -1). */
    static void beforeLine(int lap) throws Exception {
        // Lap `lap` ends at distance (lap + 2) times the track length, so the bike is put 2000
        // short of it; for lap 0 on a track of length L that is 2L - 2000.
        game.currentLap = lap;
        player()[1] = (lap + 2) * call("getTrackLength") - 2000;
    }

    /** Holds UP for about `millis`, keeping the bike `x` across the road. */
    static void rideAt(int x, long millis) throws Exception {
        // Each round sets x again, then holds UP 250 ms plus Phone.hold's 300 ms pause, so a round
        // lasts about 550 ms and steering cannot carry the bike off its line.
        for (long t = 0; t < millis; t += 550) {
            player()[0] = x;
            Phone.hold(Phone.UP, 250);
        }
    }

    @Test
    public void speedRisesToTheSurfaceLimitAndBrakingLowersIt() throws Exception {
        rideAt(0, 3300);
        int onRoad = call("getSpeedLimit");
        // The bike must pass a fixed speed yet stay within the limit getSpeedLimit reports on the
        // road.
        assertTrue("on the road the bike goes fast", speed() > 139264 && speed() <= onRoad);
        int gear = ((Integer) Phone.field("gear")).intValue();
        assertTrue("the gear is one of six", gear >= 1 && gear <= 6);
        // An x of 40000 puts the bike beside the road, so the limit is computed again for that
        // surface.
        player()[0] = 40000;
        int offRoad = call("getSpeedLimit");
        assertTrue("beside the road the limit is lower", offRoad < onRoad && offRoad < speed());
        int before = speed();
        rideAt(40000, 1100);
        assertTrue("above the limit the bike slows down, key or not", speed() < before);
        rideAt(0, 1100);
        int fast = speed();
        // The long hold afterwards checks that braking stops at standstill rather than going
        // negative.
        Phone.hold(Phone.DOWN, 700);
        assertTrue("braking takes speed off", speed() < fast);
        Phone.hold(Phone.DOWN, 3000);
        assertTrue("and never below standstill", speed() >= 0);
    }

    @Test
    public void aCrashPausesTheBikeThenPutsItBackBesideTheRoad() throws Exception {
        player()[0] = -5000;
        Phone.hold(Phone.UP, 1000);
        // changeState is called through reflection with 5 to force a crash without arranging a
        // collision.
        java.lang.reflect.Method changeState = BaseScreen.class.getDeclaredMethod("changeState", int.class);
        changeState.setAccessible(true);
        long crash = System.currentTimeMillis();
        changeState.invoke(game, Integer.valueOf(5));
        // Holding UP during the crash shows that keys do not end it early.
        Phone.hold(Phone.UP, 1500);
        assertEquals("the crash holds the bike whatever the keys", 5, state());
        // Polls every 10 ms, for up to 6 s after the crash, until the state leaves 5.
        while (state() == 5 && System.currentTimeMillis() - crash < 6000) {
            Thread.sleep(10);
        }
        int x = player()[0];
        assertTrue("the crash lasts about 3 s", System.currentTimeMillis() - crash >= 2900);
        assertTrue("then the bike is back", state() != 5);
        // Having crashed at x -5000, the bike is expected back at exactly -20480.
        assertEquals("on its own side of the road", -20480, x);
    }

    @Test
    public void crossingTheLineCountsTheLapAndKeepsTheBestTime() throws Exception {
        // Riding first gives the bike speed, so the short holds after each jump carry it over the
        // line.
        Phone.hold(Phone.UP, 1000);
        beforeLine(0);
        Phone.hold(Phone.UP, 800);
        assertEquals("the line ends lap 1", 1, game.currentLap);
        int best = ((Integer) Phone.field("bestTime")).intValue();
        assertTrue("the first lap sets the best time", best > 0);
        // BaseScreen.firstLapTime is static and must equal the first best time.
        assertEquals("and is kept as the first lap", best, BaseScreen.firstLapTime);
        beforeLine(1);
        Phone.hold(Phone.UP, 800);
        assertEquals("the next line ends lap 2", 2, game.currentLap);
        assertEquals("a slower total keeps the best time", best, ((Integer) Phone.field("bestTime")).intValue());
        int messages = ((Integer) Phone.field("messageFlags")).intValue();
        assertTrue("the last lap is announced (message 21)", (messages & 1 << 21) != 0);
        // peekState 5 is still the race, the state RaceTest.startAtIntro waits for.
        assertEquals("the race is not over before the last lap", 5, game.peekState());
    }

    @Test
    public void theOrderFollowsTheDistanceRidden() throws Exception {
        int riders = ((Integer) Phone.field("racerCount")).intValue();
        short[] ranks = (short[]) Phone.field("racerRanks");
        int[][] positions = (int[][]) Phone.field("carPositions");
        // Car 0, the player, is skipped; the smallest distance among the others marks the rearmost
        // rival.
        int last = Integer.MAX_VALUE;
        for (int car = 1; car < riders; car++) {
            last = Math.min(last, positions[car][1]);
        }
        // 400000 behind that rival makes the player last; ranks count from 0, so last is riders -
        // 1. ranks is the live array, read again after the game has had time to update it.
        player()[1] = last - 400000;
        Thread.sleep(500);
        assertEquals("behind everyone: last", riders - 1, ranks[0]);
        int first = Integer.MIN_VALUE;
        for (int car = 1; car < riders; car++) {
            first = Math.max(first, positions[car][1]);
        }
        // Likewise 400000 past the leading rival makes the player first, rank 0.
        player()[1] = first + 400000;
        Thread.sleep(500);
        assertEquals("ahead of everyone: first", 0, ranks[0]);
        int messages = ((Integer) Phone.field("messageFlags")).intValue();
        assertTrue("taking the lead is announced (message 22)", (messages & 1 << 22) != 0);
    }
}
