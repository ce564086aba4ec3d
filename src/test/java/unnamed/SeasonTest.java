package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 23 to 25 behind the demo check: the test turns demoMode off on the running canvas by its
 * own code (no key, property or setting of the program passes the check), then plays a season by
 * keys. The second test goes on where the first left the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {
    static int number(String name) throws Exception {
        return ((Integer) Phone.field(name)).intValue();
    }

    /** From the session list (screen 22) to the flag, shortened as RaceTest shortens a race. */
    static void raceToTheResults() throws Exception {
        assertTrue(Phone.waitFor(3, 22, 5000));
        Phone.press(Phone.FIRE);
        RaceTest.startAtIntro();
        Phone.hold(Phone.UP, 600);
        int length = ((Integer) RaceTest.call("getTrackLength")).intValue();
        Phone.game().currentLap = BaseScreen.lapCount - 1;
        ((int[][]) Phone.field("carPositions"))[0][1] = (BaseScreen.lapCount + 1) * length - 2000;
        Phone.hold(Phone.UP, 600);
        assertTrue("the results (state 10, screen 26)", Phone.waitFor(10, 26, 5000));
    }

    @Test
    public void job23to25_aSeasonRaceMovesTheSeasonOnAndTheStatisticsCountIt() throws Exception {
        Phone.toMainMenu();
        Phone.game().demoMode = false;
        // the options and back: the main menu is built again, now with the career items
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3, 5, 5000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(3, 4, 5000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("a new career: the rider", Phone.waitFor(3, 18, 5000));
        Phone.press(Phone.FIRE);
        assertTrue("the season card", Phone.waitFor(3, 20, 5000));
        assertEquals("round 0 of 18", "0 18", Phone.items()[1].substring(Phone.items()[1].length() - 4));
        Phone.press(Phone.FIRE);
        // the first FIRE on the session list ends the new career's pending continue
        Phone.press(Phone.FIRE);
        raceToTheResults();
        Phone.press(Phone.FIRE);
        assertTrue("the standings (screen 40)", Phone.waitFor(10, 40, 5000));
        assertTrue("the winner's 25 points on the first row", Phone.items()[1].startsWith("1. ")
                && Phone.items()[1].endsWith(" 25"));
        assertTrue("the standings are drawn", Phone.colours(Phone.screen()) > 3);
        Phone.press(Phone.FIRE);
        assertTrue("FIRE goes on to the season card", Phone.waitFor(3, 20, 5000));
        assertEquals("the next round and circuit", "1 18", Phone.items()[1].substring(Phone.items()[1].length() - 4));
        assertEquals(1, number("seasonCircuit"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(3, 4, 5000));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue("the hub", Phone.waitFor(3, 23, 5000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("the statistics", Phone.waitFor(3, 27, 5000));
        assertEquals("one race", "1", Phone.items()[1]);
        assertEquals("one win", "1", Phone.items()[4]);
        assertEquals("one podium", "1", Phone.items()[7]);
    }

    @Test
    public void rules_pointsGoToTheFirst15AndTheSeasonEndsAfterRound18() throws Exception {
        int[] order = (int[]) Phone.field("raceResults");
        short[] points = (short[]) Phone.field("points");
        int[] expected = {25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0};
        for (int pos = 0; pos < order.length; pos++) {
            assertEquals("points of place " + (pos + 1), expected[pos], points[order[pos]]);
        }
        // the last round: main item 0 continues the season on its standings, then the race
        java.lang.reflect.Field lap = GameMenuScreen.class.getDeclaredField("seasonRound");
        lap.setAccessible(true);
        lap.setInt(Phone.game(), 17);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(3, 4, 5000));
        while (Phone.game().activePage.getFlags()[2] > 0) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertTrue("continue: the standings", Phone.waitFor(10, 40, 5000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3, 20, 5000));
        Phone.press(Phone.FIRE);
        raceToTheResults();
        assertFalse("no round left", ((Boolean) Phone.field("seasonInProgress")).booleanValue());
        assertEquals("the round", 18, number("seasonRound"));
        Phone.press(Phone.FIRE);
        assertTrue("the season card, not the standings", Phone.waitFor(3, 20, 5000));
    }
}
