/*
 * Drives the game from the main menu with simulated key presses and checks the screen reached, the
 * shown item texts and fields read through Phone. The helpers open, back and text are shared with
 * BuyLinkTest. Each job except the last ends back on screen 4, so the next one starts from the
 * main menu. Name order puts last_job20 after all the job tests, because it destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13, 17, 18, 22 and, last, 20 (exit), from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    static List<String> host;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Phone.toMainMenu();
        host = Phone.hostCalls();
    }

    /**
     * Presses DOWN item times, then FIRE, and fails unless screen number screen appears within
     * 5000 ms. For example, open(3, 8) moves three entries down and opens screen 8.
     */
    static void open(int item, int screen) throws Exception {
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue("screen " + screen, Phone.waitFor(3, screen, 5000));
    }

    static void back(int screen) throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to " + screen, Phone.waitFor(3, screen, 5000));
    }

    /**
     * Joins the items with '|' and upper-cases the result, so callers match upper-case text. For
     * example, items "a" and "b" give "A|B|".
     */
    static String text() {
        StringBuffer all = new StringBuffer();
        String[] items = Phone.items();
        for (int i = 0; i < items.length; i++) {
            all.append(items[i]).append('|');
        }
        return all.toString().toUpperCase();
    }

    @Test
    public void job13_riderGalleryCyclesTheRiders() throws Exception {
        open(1, 19);
        GameMenuScreen game = Phone.game();
        assertTrue(text().startsWith("EN T0:97|EN T0:139|"));
        Phone.press(Phone.RIGHT);
        assertTrue("next rider's card", text().startsWith("EN T0:98|EN T0:140|"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT);
        assertTrue(text().startsWith("EN T0:98|"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // The first card is 97, and stepping left from it wraps round to 117. That gives 117 - 97
        // + 1 = 21 riders.
        assertTrue("wraps to the last of 21 riders", text().startsWith("EN T0:117|"));
        back(4);
    }

    @Test
    public void job17_helpPagesAndAbout() throws Exception {
        open(3, 8);
        String[] pages = {"EN T0:42", "EN T0:59", "EN T1:386 CO", "EN T1:324 ?? ?.?.? ??"};
        int[] screens = {9, 10, 11, 12};
        // Entry i of the help menu is reached with i DOWN presses. Each round goes back to 8, so
        // the next round counts from the top again.
        for (int i = 0; i < 4; i++) {
            open(i, screens[i]);
            assertTrue(screens[i] + " shows " + pages[i], text().indexOf(pages[i]) >= 0);
            back(8);
        }
        back(4);
    }

    @Test
    public void job18_interruptionPausesTheLoopAndResumesThroughTheResumeScreen() throws Exception {
        GameMenuScreen game = Phone.game();
        Phone.interrupt();
        // The pause gives the loop time to stop before the frame count is sampled.
        Thread.sleep(500);
        int frame = game.frameCounter;
        Thread.sleep(1000);
        assertEquals("loop paused", frame, game.frameCounter);
        Phone.resume();
        assertTrue("the resume screen", Phone.waitFor(9, 2, 5000));
        // The frame that shows the resume screen is counted after it is painted.
        for (long end = System.currentTimeMillis() + 2000; game.frameCounter == frame && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        assertTrue("loop runs again", game.frameCounter > frame);
        Phone.press(Phone.FIRE);
        assertTrue("back to the menu", Phone.waitFor(3, 4, 5000));
        assertTrue("the music is started again", ((Integer) Phone.field("delayCounter")).intValue() > 0);
        // One DOWN sets flag 2 to 1. The UP afterwards restores the highlight for the later jobs.
        Phone.press(Phone.DOWN);
        assertEquals("keys work again", 1, game.activePage.getFlags()[2]);
        Phone.press(Phone.UP);
    }

    @Test
    public void job22_hiddenCodesToggleTheirFeatures() throws Exception {
        GameMenuScreen game = Phone.game();
        Phone.type("#7377");
        Thread.sleep(1500);
        assertTrue("frame rate line", ((char[][]) Phone.field("lines"))[0] != null);
        // Pixel 0 is read from the screen buffer after the 1.5 s wait.
        assertEquals("drawn on magenta", 0xff00ff, Phone.screen()[0]);
        boolean collisions = ((Boolean) Phone.field("noCollisions")).booleanValue();
        Phone.type("#9668");
        Thread.sleep(300);
        assertEquals("collisions toggled", Boolean.valueOf(!collisions), Phone.field("noCollisions"));
        Phone.type("#1234");
        Thread.sleep(300);
        assertEquals("a code that matches nothing changes nothing", Boolean.valueOf(!collisions), Phone.field("noCollisions"));
        assertTrue(((char[][]) Phone.field("lines"))[0] != null);
        assertEquals(3, game.peekState());
        // Typing the same code a second time switches the frame rate line off again.
        Phone.type("#7377");
        Thread.sleep(300);
        assertNull("frame rate line off", ((char[][]) Phone.field("lines"))[0]);
    }

    @Test
    public void last_job20_exitSavesTheSettingsAndDestroysTheMidlet() throws Exception {
        // Deleting the store first means the record found afterwards must have been written by
        // this exit.
        javax.microedition.rms.RecordStore.deleteRecordStore("b");
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("exit confirmation", Phone.waitFor(3, 13, 5000));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("exit screen", Phone.waitFor(3, 28, 5000));
        assertTrue("settings saved", Phone.record("b") != null);
        // This test allows up to 8 s, polling every 100 ms, for the MIDlet to call
        // notifyDestroyed.
        long end = System.currentTimeMillis() + 8000;
        while (!host.contains("notifyDestroyed") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("the MIDlet ends itself", host.contains("notifyDestroyed"));
        assertFalse(Phone.game().running);
    }
}
