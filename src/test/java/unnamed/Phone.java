package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: starts the start MIDlet in MicroEmulator (headless, in this JVM, a 240x320
 * screen, record stores in memory) as a user starts it, then presses the phone's keys through
 * the emulator's display and reads what the canvas draws. One program per test JVM.
 */
final class Phone {
    static final String START_MIDLET = "com.ixtatec.motogp2012.MotoGP2012";
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static DisplayAccess display;

    static synchronized GameMenuScreen start() throws InterruptedException {
        if (display == null) {
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                    "--appclassloader", "system", START_MIDLET});
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        }
        return game();
    }

    /** Starts the program with its record stores in files under user.home, as a phone keeps them. */
    static synchronized GameMenuScreen startWithFileStores() throws InterruptedException {
        if (display == null) {
            Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
                    "--appclassloader", "system", START_MIDLET});
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        }
        return game();
    }

    /** Starts the program with the properties of a jad file, as a phone reads them from the jad. */
    static synchronized GameMenuScreen start(String jad) throws InterruptedException {
        if (display == null) {
            Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320",
                    "--propertiesjad", jad, "--appclassloader", "system", START_MIDLET});
            display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        }
        return game();
    }

    /**
     * Calls the program makes on its host from now on: the URL of each platformRequest, and
     * "notifyDestroyed" when the MIDlet ends itself.
     */
    static java.util.List<String> hostCalls() {
        final java.util.List<String> urls = new java.util.Vector<String>();
        final org.microemu.MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
                Phone.class.getClassLoader(), new Class<?>[] {org.microemu.MicroEmulator.class},
                new java.lang.reflect.InvocationHandler() {
                    public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            urls.add((String) args[0]);
                        } else if (m.getName().equals("notifyDestroyed")) {
                            urls.add("notifyDestroyed");
                        }
                        try {
                            return m.invoke(host, args);
                        } catch (java.lang.reflect.InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
        return urls;
    }

    /** An interruption as a phone makes it (a call): the MIDlet is paused and the canvas hidden. */
    static void interrupt() {
        MIDletBridge.getMIDletAccess().pauseApp();
        display.setCurrent(new javax.microedition.lcdui.Form("call"));
    }

    /** The end of the interruption: the MIDlet is started again and the canvas shown. */
    static void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
        display.setCurrent(game());
    }

    /** Ends an interruption on a menu: the resume screen (state 9) shows, FIRE goes back to screen. */
    static boolean resumeMenu(int screen) throws Exception {
        resume();
        if (!waitFor(9, 2, 5000)) {
            return false;
        }
        press(FIRE);
        return waitFor(3, screen, 5000);
    }

    /** From the start to the main menu as a new user goes: first language, sound on, title. */
    static GameMenuScreen toMainMenu() throws InterruptedException {
        start();
        int[][] steps = {{0, FIRE}, {1, FIRE}, {3, FIRE}};
        for (int i = 0; i < steps.length; i++) {
            if (!waitFor(3, steps[i][0], 20000)) {
                throw new IllegalStateException("screen " + steps[i][0] + " not reached");
            }
            press(steps[i][1]);
        }
        if (!waitFor(3, 4, 10000)) {
            throw new IllegalStateException("main menu not reached");
        }
        return game();
    }

    /** Types a key sequence such as "#8786" on the keypad, quick taps as a user types a number. */
    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            int key = c == '#' ? Canvas.KEY_POUND : c == '*' ? Canvas.KEY_STAR : c;
            display.keyPressed(key);
            Thread.sleep(60);
            display.keyReleased(key);
            Thread.sleep(60);
        }
    }

    /** A field of the game (private ones too), found up the class chain. */
    static Object field(String name) throws Exception {
        for (Class<?> c = GameMenuScreen.class; c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(game());
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Record 1 of a record store, or null when the store does not exist. */
    static byte[] record(String store) {
        return BaseScreen.loadRecord(store);
    }

    /** The texts of the current page's items, one string per item (its lines joined by a space). */
    static String[] items() {
        char[][][] blocks = game().activePage.getTextBlocks();
        String[] items = new String[blocks == null ? 0 : blocks.length];
        for (int i = 0; i < items.length; i++) {
            StringBuffer text = new StringBuffer();
            for (int j = 0; j < blocks[i].length; j++) {
                text.append(j > 0 ? " " : "").append(blocks[i][j]);
            }
            items[i] = text.toString();
        }
        return items;
    }

    static GameMenuScreen game() {
        return (GameMenuScreen) GameMidlet.engine;
    }

    /** A press as a user makes it: down, held for three frames, up. */
    static void press(int key) throws InterruptedException {
        hold(key, 450);
    }

    static void hold(int key, long millis) throws InterruptedException {
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        Thread.sleep(300);
    }

    static void pressDigit(char digit) throws InterruptedException {
        press(digit == '#' ? Canvas.KEY_POUND : digit == '*' ? Canvas.KEY_STAR : digit);
    }

    /** Waits until the menu state and screen are the ones given (-1 = any screen). */
    static boolean waitFor(int state, int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            GameMenuScreen game = game();
            if (game != null && game.peekState() == state && (screen < 0 || game.activeScreenId == screen)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** What the canvas shows now, as 0xRRGGBB pixels. */
    static int[] screen() {
        int w = game().getWidth(), h = game().getHeight();
        Image image = Image.createImage(w, h);
        display.paint(image.getGraphics());
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    static int colours(int[] pixels) {
        java.util.HashSet<Integer> seen = new java.util.HashSet<Integer>();
        for (int i = 0; i < pixels.length; i++) {
            seen.add(pixels[i]);
        }
        return seen.size();
    }

    private Phone() {
    }
}
