/*
 * Follows a first start from the language list to the main menu, one screen per test, on a single
 * program started once. The tests run in name order, and each test continues from the screen the
 * one before left. Each test asserts what the screen does and then reads store "b" back to check
 * what was saved. settings() yields a stream whose fields must be read in the order boolean, int,
 * boolean, boolean.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2 to 5 as a new user meets them, in the order of a first start: the language list, the
 * sound question, the title, the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        // Phone.start launches the program only when none is running yet; the 20 s wait covers
        // loading before screen 0 appears.
        Phone.start();
        assertTrue("language list at first start", Phone.waitFor(3, 0, 20000));
    }

    /** Store "b": sound option, language, the screen option, sound flag. */
    static DataInputStream settings() {
        // Phone.record gives null for a store that does not exist, so this check turns an
        // unwritten store into a clear failure.
        byte[] b = Phone.record("b");
        assertTrue("store b written", b != null);
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    @Test
    public void job2_theChosenLanguageReloadsTheTextsAndIsSaved() throws Exception {
        assertEquals("six languages listed", 6, Phone.items().length);
        // Index 1 is the item one DOWN press reaches; the name is compared ignoring case.
        assertTrue(Phone.items()[1].equalsIgnoreCase("Francais"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("sound question follows", Phone.waitFor(3, 1, 10000));
        // The text fetched for a fixed id must now come from the French bank, not the one loaded
        // at start.
        assertEquals("texts from the French bank", "fr T1:321", new String(BaseScreen.getText(65857)));
        DataInputStream b = settings();
        // The first boolean is the sound option, skipped to reach the language int.
        b.readBoolean();
        assertEquals("language saved in b", 1, b.readInt());
    }

    @Test
    public void job3_soundQuestionNoTurnsTheSoundOffAndSavesIt() throws Exception {
        // SOFT_RIGHT answers No to the sound question.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("title follows", Phone.waitFor(3, 3, 5000));
        assertFalse("sound off", Phone.game().hasFlag(1));
        DataInputStream b = settings();
        assertFalse("sound option saved off", b.readBoolean());
        // The language int and the screen option are skipped; the fourth value is the sound flag.
        b.readInt();
        b.readBoolean();
        assertFalse("sound flag saved off", b.readBoolean());
    }

    @Test
    public void job4_theTitleBlinksAndMovesOnToTheMainMenuAfterTenSeconds() throws Exception {
        int[] first = Phone.screen();
        boolean blinked = false;
        // Up to four samples 300 ms apart are taken; any frame differing from the first proves the
        // prompt changes.
        for (int i = 0; i < 4 && !blinked; i++) {
            Thread.sleep(300);
            blinked = !Arrays.equals(first, Phone.screen());
        }
        assertTrue("the prompt blinks", blinked);
        // Two 6 s waits bracket the switch: the title must still show when the first ends, and the
        // main menu must appear before the second ends.
        assertFalse("still the title after 7 s", Phone.waitFor(3, 4, 6000));
        assertTrue("main menu after 10 s", Phone.waitFor(3, 4, 6000));
    }

    @Test
    public void job5_mainMenuItemsLeadToTheirScreensAndBack() throws Exception {
        // demo mode: race, riders, options, help, exit; no continue, career, hub, buy link
        assertEquals(5, Phone.items().length);
        int[] screens = {21, 19, 5, 8, 13};
        // The loop relies on each return to the menu putting the focus back on item 0, so n DOWN
        // presses reach item n.
        for (int item = 0; item < screens.length; item++) {
            for (int i = 0; i < item; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            assertTrue("item " + item + " opens screen " + screens[item], Phone.waitFor(3, screens[item], 5000));
            // Back (on the exit confirmation: No) returns to the main menu
            Phone.press(Phone.SOFT_RIGHT);
            assertTrue("back to the main menu from " + screens[item], Phone.waitFor(3, 4, 5000));
        }
    }
}
