package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/** Job 1 (start) and the first key press: the program starts from its start MIDlet. */
public class StartTest {
    @Test
    public void startDrawsTheLanguageListAndAKeyMovesTheMenuOn() throws Exception {
        Phone.start();
        // states 0 -> 1 -> 3: the load list runs, then the language list (screen 0) at first start
        assertTrue("language list shown", Phone.waitFor(3, 0, 20000));
        int[] languages = Phone.screen();
        assertTrue("the first screen is drawn", Phone.colours(languages) > 2);

        Phone.press(Phone.DOWN);
        int[] moved = Phone.screen();
        assertFalse("DOWN moves the focus", Arrays.equals(languages, moved));

        Phone.press(Phone.FIRE);
        assertTrue("FIRE picks the language and asks about sound", Phone.waitFor(3, 1, 5000));
    }
}
