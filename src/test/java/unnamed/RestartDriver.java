package unnamed;

import java.util.List;

/**
 * Driver main for SaveReloadTest, run in a JVM of its own: starts the program with its record
 * stores in files, then either changes language, sound and options and exits ("change"), or
 * prints what the new start reloaded ("check").
 */
public class RestartDriver {
    public static void main(String[] args) throws Exception {
        GameMenuScreen game = Phone.startWithFileStores();
        if (args[0].equals("change")) {
            List<String> host = Phone.hostCalls();
            step(0, Phone.DOWN, Phone.FIRE); // French
            step(1, Phone.SOFT_RIGHT); // sound off
            step(3, Phone.FIRE);
            step(4, Phone.DOWN, Phone.DOWN, Phone.FIRE); // options
            step(5, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE); // music, screen option, reset
            step(42, Phone.SOFT_LEFT); // reset: yes, progress saved
            step(5, Phone.SOFT_RIGHT);
            step(4, Phone.SOFT_RIGHT);
            step(13, Phone.SOFT_LEFT); // exit: yes
            long end = System.currentTimeMillis() + 10000;
            while (!host.contains("notifyDestroyed") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            System.out.println("exited=" + host.contains("notifyDestroyed"));
        } else {
            System.out.println("sound question first=" + Phone.waitFor(3, 1, 20000));
            System.out.println("language=" + FixedMath.language);
            System.out.println("text=" + new String(BaseScreen.getText(65857)));
            System.out.println("sound=" + game.hasFlag(1));
            System.out.println("screen option=" + Phone.field("hintsShown"));
            System.out.println("music off=" + Phone.field("soundDisabled"));
        }
        System.exit(0);
    }

    private static void step(int screen, int... keys) throws Exception {
        if (!Phone.waitFor(3, screen, 20000)) {
            System.out.println("screen " + screen + " not reached");
            System.exit(1);
        }
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
    }
}
