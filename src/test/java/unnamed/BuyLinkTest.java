/*
 * Writes a temporary jad holding a name, version, vendor, buy setup and an en-GB URL, starts the
 * phone from it and reaches the main menu. It then checks that the about screen shows those
 * properties and that the buy link hands its URL to the host. The tests run in name order, so
 * job17 runs before job19, which ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 19 and 17 with the jad's properties set (as a phone reads them from the jad): the about
 * screen shows them, and the buy link shows, hands its URL to the host and exits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuyLinkTest {
    static List<String> host;

    @BeforeClass
    public static void start() throws Exception {
        File jad = File.createTempFile("game", ".jad");
        // The temporary jad is removed when the JVM exits, so repeated runs leave no files behind.
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The buy setup lists menu and exit, and job19 relies on both: the entry appears in the
        // menu, and confirming it ends the MIDlet.
        out.write("MIDlet-Name: Bike Test\nMIDlet-Version: 1.2.3\nMIDlet-Vendor: Test Vendor\n"
                + "C2M-BuySetup: menu,exit\nC2M-URL-en-GB: http://buy.example/en\n");
        out.close();
        Phone.start(jad.getPath());
        Phone.toMainMenu();
        // Kept for job19, which polls this list for the host calls.
        host = Phone.hostCalls();
    }

    @Test
    public void job17_aboutShowsTheMidletNameVersionAndVendor() throws Exception {
        MenuJobsTest.open(4, 8);
        MenuJobsTest.open(3, 12);
        assertTrue(MenuJobsTest.text(), MenuJobsTest.text().indexOf("BIKE TEST 1.2.3 TEST VENDOR") >= 0);
        // Returning through screen 8 to 4 leaves job19 starting at the main menu.
        MenuJobsTest.back(8);
        MenuJobsTest.back(4);
    }

    @Test
    public void job19_buyLinkOpensTheUrlAndExits() throws Exception {
        // race, riders, options, buy, help, exit
        assertEquals("the buy entry shows", 6, Phone.items().length);
        MenuJobsTest.open(3, 7);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("No goes back", Phone.waitFor(3, 4, 5000));
        MenuJobsTest.open(3, 7);
        Phone.press(Phone.SOFT_LEFT);
        // Exiting happens on the game thread, so the test polls every 100 ms for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!host.contains("notifyDestroyed") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Comparing the whole list checks the order as well: the URL comes first, then
        // notifyDestroyed.
        assertEquals("URL to the host, then the MIDlet ends", "[http://buy.example/en, notifyDestroyed]",
                host.toString());
        assertTrue("settings saved first", Phone.record("b") != null);
    }
}
