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
            if (game != null && game.peekState() == state && (screen < 0 || game.levelId == screen)) {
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
