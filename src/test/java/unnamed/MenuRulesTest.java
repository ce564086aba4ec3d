/*
 * Checks menu rules on a program brought to its main menu once for the whole class: focus
 * wrapping, pound-led key codes, the state stack and the two record stores. The tests run in name
 * order on one shared program, so each must leave it on the main menu (state 3, screen 4). The
 * stack and store tests pause the program with Phone.interrupt so that only this thread touches
 * the game. They then return through the resume screen in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the menu jobs rest on: focus limits, the state stack, the stores, the key codes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRulesTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        // Walks the first-start screens (language, sound, title) once; the tests below all begin
        // on the main menu this reaches.
        Phone.toMainMenu();
    }

    static int focus() {
        // Element 2 of the active page's flags is the focused item index; OptionsTest.focus steps
        // the focus using the same slot.
        return Phone.game().activePage.getFlags()[2];
    }

    @Test
    public void focusWrapsAtTheEndsOfAListAndStaysInsideAPageRange() throws Exception {
        assertEquals(0, focus());
        Phone.press(Phone.UP);
        // The main menu lists five items in demo mode, so wrapping up from index 0 lands on index
        // 4.
        assertEquals("up from the first item goes to the last", 4, focus());
        Phone.press(Phone.DOWN);
        assertEquals("down from the last item goes to the first", 0, focus());
        // DOWN then FIRE opens item 1, riders screen 19, whose page must keep a DOWN press from
        // moving the focus off item 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3, 19, 5000));
        Phone.press(Phone.DOWN);
        assertEquals("the rider card's range holds the focus", 0, focus());
        // SOFT_RIGHT is Back, returning to the main menu so the next test in name order starts
        // there.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(3, 4, 5000));
    }

    @Test
    public void keyCodesMatchOnlyWholeCodesTypedAfterPound() throws Exception {
        // The current value is read first, so the checks hold whatever showFps starts as.
        boolean fps = ((Boolean) Phone.field("showFps")).booleanValue();
        Phone.type("#8786");
        // The running program acts on the typed keys in its own loop; the pause gives it time
        // before the field is read.
        Thread.sleep(300);
        assertEquals("a whole code toggles", Boolean.valueOf(!fps), Phone.field("showFps"));
        // Four inputs that must leave the value alone: digits with no pound, a LEFT press
        // splitting a code, and a code that matches nothing.
        Phone.type("8786");
        Phone.type("#87");
        Phone.press(Phone.LEFT);
        Phone.type("86");
        Phone.type("#0000");
        Thread.sleep(300);
        assertEquals("no pound, another key between, no such code: nothing", Boolean.valueOf(!fps),
                Phone.field("showFps"));
        // The second pound drops the partial "87", so the whole code after it toggles the value
        // back to where it started.
        Phone.type("#87#8786");
        Thread.sleep(300);
        assertEquals("a pound starts the code again", Boolean.valueOf(fps), Phone.field("showFps"));
    }

    @Test
    public void stateStackPushesAndPopsBackToTheStateBelow() throws Exception {
        GameMenuScreen game = Phone.game();
        Phone.interrupt(); // the loop waits, so the stack is changed from here alone
        Thread.sleep(500);
        try {
            // State 3 is the menu state that every Phone.waitFor call in the menu jobs expects.
            assertEquals(3, game.peekState());
            // Pushing state 9 switches the active screen to 2, the screen Phone.resumeMenu waits
            // for after an interruption.
            game.pushState(9);
            assertEquals(9, game.peekState());
            assertEquals("state 9 shows the resume screen", 2, game.activeScreenId);
            assertEquals("pop returns the state below", 3, game.popState());
            assertEquals(3, game.peekState());
        } finally {
            // Restores the main menu even when an assertion above fails, so the later tests still
            // start there.
            game.showScreen(4);
            assertTrue(Phone.resumeMenu(4));
        }
    }

    @Test
    public void storesGiveBackWhatWasSaved() throws Exception {
        GameMenuScreen game = Phone.game();
        Phone.interrupt();
        Thread.sleep(500);
        try {
            // The values saved to store b are changed in memory afterwards, so loadSettingsRecord
            // must bring back language 4 and flag 1 cleared.
            FixedMath.language = 4;
            game.setSoundOn(17, false);
            assertTrue("settings written to b", game.saveSettingsRecord(-1));
            FixedMath.language = 0;
            game.setSoundOn(17, true);
            game.loadSettingsRecord();
            assertEquals(4, FixedMath.language);
            assertFalse(game.hasFlag(1));

            // At a first start no progress exists, so the saved score is 0 and loading it replaces
            // the 7 set just before.
            assertTrue("progress written to a at the first start", game.saveProgressRecord(0));
            game.score = 7;
            game.loadProgressRecord();
            assertEquals(0, game.score);
        } finally {
            // FixedMath.language is static and outlives this test, so the first language is put
            // back for the texts the later tests read.
            FixedMath.language = 0;
            assertTrue(Phone.resumeMenu(4));
        }
    }
}
