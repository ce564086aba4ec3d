package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static GameCore engine;

    /**
     * Statics are set before showing the display, since lifecycle callbacks read them.
     */
    public GameMidlet(GameCore instance) {
        GameMidlet.instance = this;
        GameMidlet.engine = instance;

        Display.getDisplay(this).setCurrent(GameMidlet.engine);
    }

    protected void destroyApp(boolean unconditional) {
        GameMidlet.engine.shutdown(true);
    }

    protected void pauseApp() {
        GameMidlet.engine.pause();
    }

    protected void startApp() {
        GameCore engine = GameMidlet.engine;
        synchronized (engine.threadLock) {
            // Start the game thread on first launch, otherwise just resume it
            if (engine.thread == null && engine.canRun) {
                // tickCount restarts at zero for each new thread.
                engine.tickCount = 0;
                engine.thread = new Thread(engine);
                engine.thread.start();
            } else {
                engine.resume();
            }
        }
    }
}
