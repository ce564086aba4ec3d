/*
 * Exercises each item of the options screen and checks both the label the page shows and what
 * lands in store "b". The screen is opened once from the main menu, and the tests then run in name
 * order on it. Each test leaves the options screen showing, so the next one starts there. focus()
 * steps UP or DOWN until the page's focus index equals the wanted item. settings() decodes store b
 * into an array, so a test picks one value by its index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 14, 15, 16 and 2 (from the options): the options screen, each item toggled and back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void openOptions() throws Exception {
        // Two DOWN presses from the top reach item 2, the options entry that opens screen 5.
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("options screen", Phone.waitFor(3, 5, 5000));
    }

    /** Store "b" as its four values: sound option, language, screen option, sound flag. */
    static Object[] settings() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("b")));
        // The read order must match the order the game writes; a record too short for four values
        // makes a read throw EOFException.
        return new Object[] {in.readBoolean(), in.readInt(), in.readBoolean(), in.readBoolean()};
    }

    /** Moves the focus to the item at index (items: language, music, sound, screen, reset). */
    static void focus(int index) throws Exception {
        // Each press moves the focus by one, so the two loops stop exactly on the index without
        // needing the wrap at the list ends.
        while (Phone.game().activePage.getFlags()[2] > index) {
            Phone.press(Phone.UP);
        }
        while (Phone.game().activePage.getFlags()[2] < index) {
            Phone.press(Phone.DOWN);
        }
    }

    static String item(int index) {
        // Upper-casing lets the endsWith checks match a label whatever case its text is in.
        return Phone.items()[index].toUpperCase();
    }

    @Test
    public void job14_soundOptionFlipsItsLabelAndIsSavedInB() throws Exception {
        focus(2);
        // Phone.toMainMenu answered the sound question with FIRE, which leaves sound on here.
        assertTrue("sound on after the question", Phone.game().hasFlag(1));
        assertTrue(item(2).endsWith("T0:44"));
        // Each FIRE flips the setting, changes its label and rewrites store b at once, so
        // settings() sees the new flag without leaving the screen.
        Phone.press(Phone.FIRE);
        assertFalse("sound off", Phone.game().hasFlag(1));
        assertTrue("label shows off", item(2).endsWith("T0:45"));
        assertEquals(Boolean.FALSE, settings()[3]);
        Phone.press(Phone.FIRE);
        assertTrue("sound on again", Phone.game().hasFlag(1));
        assertTrue("label shows on", item(2).endsWith("T0:44"));
        assertEquals(Boolean.TRUE, settings()[3]);
    }

    @Test
    public void job15_optionTogglesFlipTheirLabels() throws Exception {
        focus(3);
        // The label is kept so the second flip can be checked to restore it exactly.
        String before = item(3);
        Phone.press(Phone.FIRE);
        assertTrue("screen option flips", item(3).endsWith("T1:373"));
        assertEquals("screen option saved in b", Boolean.TRUE, settings()[2]);
        Phone.press(Phone.FIRE);
        assertEquals(before, item(3));
        assertEquals(Boolean.FALSE, settings()[2]);

        // The music toggle is checked only through its label; no store value is asserted for it.
        focus(1);
        assertTrue(item(1).endsWith("T1:380"));
        Phone.press(Phone.FIRE);
        assertTrue("music option flips", item(1).endsWith("T1:382"));
        Phone.press(Phone.FIRE);
        assertTrue(item(1).endsWith("T1:380"));
    }

    @Test
    public void job16_resetProgressAsksAndNoChangesNothing() throws Exception {
        focus(4);
        // FIRE on reset opens confirmation screen 42, where SOFT_RIGHT is No and SOFT_LEFT is Yes.
        Phone.press(Phone.FIRE);
        assertTrue("confirmation", Phone.waitFor(3, 42, 5000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("No goes back", Phone.waitFor(3, 5, 5000));
        // This needs store a to be still absent, so no progress may have been saved earlier in
        // this program's run.
        assertNull("nothing saved", Phone.record("a"));

        focus(4);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3, 42, 5000));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("Yes goes back", Phone.waitFor(3, 5, 5000));
        // Yes saves the reset progress, which creates store a.
        assertTrue("progress saved in a", Phone.record("a") != null);
    }

    @Test
    public void job2_languageFromTheOptionsReloadsTheTexts() throws Exception {
        focus(0);
        Phone.press(Phone.FIRE);
        // From the options the language list is screen 14, not the first-start screen 0.
        assertTrue("language list", Phone.waitFor(3, 14, 5000));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The longer wait covers loading the new text bank before the options screen returns.
        assertTrue("back to the options once the texts are loaded", Phone.waitFor(3, 5, 10000));
        // Two DOWN presses pick list index 2; its text and the stored language value 2 are
        // checked.
        assertEquals("it T0:34", new String(BaseScreen.getText(34)));
        assertEquals("language saved in b", 2, settings()[1]);
    }
}
