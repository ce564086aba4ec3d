/*
 * Keeps the running midlet and its screen in static fields, shows that screen when constructed,
 * and forwards the destroy, pause and start callbacks to it, with startApp choosing under the
 * screen's lock between starting a new game thread and waking the existing loop.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static BaseScreen engine;

    public GameMidlet(BaseScreen screen) {
        GameMidlet.instance = this;
        GameMidlet.engine = screen;

        Display.getDisplay(this).setCurrent(GameMidlet.engine);
    }

    protected void destroyApp(boolean unconditional) {
        GameMidlet.engine.exitGame(true);
    }

    protected void pauseApp() {
        GameMidlet.engine.pauseSound();
    }

    protected void startApp() {
        BaseScreen engine = GameMidlet.engine;
        // Holding the lock keeps the thread check and its creation together relative to other code
        // synchronizing on this object.
        synchronized (engine.lock) {
            // Start the game thread on first launch, otherwise just resume it
            if (engine.gameThread == null && engine.running) {
                // frameCounter restarts at zero for each new thread.
                engine.frameCounter = 0;
                engine.gameThread = new Thread(engine);
                engine.gameThread.start();
            } else {
                engine.wakeLoop();
            }
        }
    }
}
