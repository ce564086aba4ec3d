package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base class for your MIDlet. You need to override the constructor
 * to pass in an instance of your BaseScreen.
 * Override startApp() and/or pauseApp() if you need additional functionality.
 */
public abstract class AppMidlet extends MIDlet {
    /**
     * The constructor sets both statics, and a later instance replaces them.
     */
    public static AppMidlet instance;
    public static BaseScreen canvas;
    
    public AppMidlet(BaseScreen gameCanvas) {
        instance = this;
        canvas = gameCanvas;
        Display.getDisplay(this).setCurrent(canvas);
    }
    
    protected void destroyApp(boolean unconditional) {
        canvas.exitGame(true);
    }
    
    protected void pauseApp() {
        canvas.pauseSound();
    }
    
    protected void startApp() {
        BaseScreen canvas = AppMidlet.canvas;
        // Holding lock makes the null check and thread creation one step, so repeated
        // startApp calls cannot start two threads.
        synchronized (canvas.lock) {
            // start the canvas thread the first time, otherwise just resume it
            if (canvas.gameThread == null && canvas.running) {
                // frameCounter restarts only with a new thread; resuming keeps it.
                canvas.frameCounter = 0;
                canvas.gameThread = new Thread(canvas);
                canvas.gameThread.start();
            } else {
                canvas.wakeLoop();
            }
        }
    }
}
