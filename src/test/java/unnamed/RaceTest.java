/*
 * Drives the race jobs end to end on one program, in name order. The first test reaches the main
 * menu and loads a race, and each later test starts from the screen the one before left. Progress
 * is observed in two ways: through reflection on game fields such as carPositions, carSpeeds,
 * loadComplete and controlMode, and through Phone.waitFor on the state stack and active screen. On
 * that stack 6 is the intro, 5 the race, 4 the pause and 10 the results. quickRace, startAtIntro,
 * speed and call are shared with RaceRulesTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6 to 11 as a new user goes through them, in demo mode, on one running program: quick race,
 * the intro, driving, pause and resume, quitting, and a race to its results. Each test starts
 * where the one before it left the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    static int[] position() throws Exception {
        // Cloned so that a snapshot taken before a key press is not changed by the running game.
        return ((int[][]) Phone.field("carPositions"))[0].clone();
    }

    static int speed() throws Exception {
        // The player's speed, read live on each call.
        return ((int[]) Phone.field("carSpeeds"))[0];
    }

    /** Quick race from the main menu: item 0, the circuit list, the first session row. */
    static void quickRace(int circuitsRight) throws Exception {
        // FIRE opens item 0 only with the focus on the first menu item, as it is after toMainMenu
        // or a return to the menu.
        Phone.press(Phone.FIRE);
        assertTrue("main item 0 opens the circuit list", Phone.waitFor(3, 21, 5000));
        // Each RIGHT moves the circuit selection one step; the last FIRE starts the first session
        // row.
        for (int i = 0; i < circuitsRight; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    /** The intro until the race is loaded, then FIRE. */
    static void startAtIntro() throws Exception {
        assertTrue("the intro (state 6)", Phone.waitFor(6, -1, 5000));
        long end = System.currentTimeMillis() + 15000;
        // Polls for up to 15 s; on timeout the loop ends quietly and the state-5 wait after FIRE
        // then fails.
        while (!((Boolean) Phone.field("loadComplete")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        assertTrue("FIRE starts the race (state 5)", Phone.waitFor(5, -1, 5000));
    }

    @Test
    public void job06QuickRaceLoadsTheChosenCircuit() throws Exception {
        // As the first test in name order, this starts the program; the later tests rely on the
        // race it loads.
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        assertTrue("main item 0 opens the circuit list", Phone.waitFor(3, 21, 5000));
        int[] first = Phone.screen();
        Phone.press(Phone.RIGHT);
        // circuitSelection counts from 0, so one RIGHT gives 1, which levelIndex must match once
        // loaded.
        assertEquals("RIGHT picks the next circuit", 1, ((Integer) Phone.field("circuitSelection")).intValue());
        assertFalse("the list shows the other circuit", Arrays.equals(first, Phone.screen()));
        Phone.press(Phone.FIRE);
        assertTrue("a session row loads the race (state 6)", Phone.waitFor(6, -1, 5000));
        // The wait gives the intro time to read the circuit before its fields are checked.
        Thread.sleep(1500);
        assertEquals("the race is loaded on the chosen circuit", 1, ((Integer) Phone.field("levelIndex")).intValue());
        assertNotNull("the circuit's track is read", Phone.field("trackSections"));
        assertEquals("21 riders on the grid", 21, ((Integer) Phone.field("racerCount")).intValue());
    }

    @Test
    public void job07IntroShowsTheCircuitAndFireStartsTheRace() throws Exception {
        // Relies on job06 having left the intro showing with the race loading.
        assertTrue("loading completes", ((Boolean) Phone.field("loadComplete")).booleanValue());
        // More than three colours tells a drawn intro from a blank canvas.
        assertTrue("the intro is drawn", Phone.colours(Phone.screen()) > 3);
        // controlMode is 0 at the intro before FIRE and 1 once the race runs.
        assertEquals("no race step before FIRE", 0, ((Integer) Phone.field("controlMode")).intValue());
        startAtIntro();
        Thread.sleep(300);
        assertEquals("the race runs", 1, ((Integer) Phone.field("controlMode")).intValue());
    }

    @Test
    public void job08DriveAccelerateLeanBoostBrake() throws Exception {
        int[] grid = position();
        // Phone.hold keeps the key down for the time given, so speed and distance grow over those
        // frames.
        Phone.hold(Phone.UP, 1500);
        assertTrue("UP accelerates", speed() > 0);
        assertTrue("the bike moves along the track", position()[1] > grid[1]);
        int x = position()[0];
        Phone.hold(Phone.LEFT, 1200);
        int left = position()[0];
        assertTrue("LEFT leans to the left", left < x);
        Phone.hold(Phone.RIGHT, 1200);
        assertTrue("RIGHT leans to the right", position()[0] > left);
        // BaseScreen.boostMeter is static; it must drop while FIRE is held and the speed rise.
        int meter = BaseScreen.boostMeter;
        int before = speed();
        Phone.hold(Phone.FIRE, 1000);
        assertTrue("FIRE spends the boost meter", BaseScreen.boostMeter < meter);
        assertTrue("and speeds the bike up", speed() > before);
        int fast = speed();
        Phone.hold(Phone.DOWN, 800);
        assertTrue("DOWN brakes", speed() < fast);
        int[] pixels = Phone.screen();
        assertTrue("the track is drawn", Phone.colours(pixels) > 5);
    }

    @Test
    public void job09PauseAndResume() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        // The pause sits on the stack as state 4 with screen 30, and the race state 5 returns once
        // it is left.
        assertTrue("a soft key pauses on screen 30", Phone.waitFor(4, 30, 3000));
        int along = position()[1];
        // 600 ms while paused must leave the distance unchanged.
        Thread.sleep(600);
        assertEquals("nothing moves while paused", along, position()[1]);
        Phone.press(Phone.FIRE);
        assertTrue("the first item resumes", Phone.waitFor(5, -1, 3000));
        Phone.hold(Phone.UP, 600);
        assertTrue("the race goes on", position()[1] > along);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(4, 30, 3000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("Back resumes too", Phone.waitFor(5, -1, 3000));
    }

    @Test
    public void job10QuitFromThePauseMenu() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(4, 30, 3000));
        // Four DOWN presses move from the first pause item to item 4, the quit item.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue("the quit item asks to confirm (screen 31)", Phone.waitFor(4, 31, 3000));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("yes goes back to the main menu", Phone.waitFor(3, 4, 10000));
        // trackSections set back to null shows that the race data was released on quitting.
        assertEquals("the race is released", null, Phone.field("trackSections"));
    }

    @Test
    public void job11RaceToTheFlagAndResults() throws Exception {
        quickRace(0);
        startAtIntro();
        // A first hold gets the bike moving before its place is changed.
        Phone.hold(Phone.UP, 600);
        // Shortened as the `#` finish code would: the last lap, a little before the line.
        GameMenuScreen game = Phone.game();
        int length = ((Integer) call("getTrackLength")).intValue();
        // This matches RaceRulesTest.beforeLine(lapCount - 1): distance (lapCount + 1) times the
        // track length minus 2000, so the next crossing ends the last lap.
        game.currentLap = BaseScreen.lapCount - 1;
        ((int[][]) Phone.field("carPositions"))[0][1] = (BaseScreen.lapCount + 1) * length - 2000;
        Phone.hold(Phone.UP, 600);
        // The finish puts results state 10 on the stack with rank screen 26.
        assertTrue("the flag: results (state 10) with the rank screen 26", Phone.waitFor(10, 26, 5000));
        assertTrue("the results are drawn", Phone.colours(Phone.screen()) > 2);
        Phone.press(Phone.FIRE);
        // FIRE on the results leads to the circuit list, state 3 screen 21.
        assertTrue("FIRE goes on to the circuit list for the next quick race", Phone.waitFor(3, 21, 5000));
    }

    static Object call(String method) throws Exception {
        // Walks from GameMenuScreen up the superclasses and calls the first no-argument method
        // with that name; an exception thrown by it comes back wrapped in
        // InvocationTargetException.
        for (Class<?> c = GameMenuScreen.class; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Method m = c.getDeclaredMethod(method);
                m.setAccessible(true);
                return m.invoke(Phone.game());
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw new NoSuchMethodException(method);
    }
}
