package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base class for your MIDlet. You need to override the constructor
 * to pass in an instance of your BaseCanvas.
 * Override startApp() and/or pauseApp() if you need additional functionality.
 */
public abstract class AppMidlet extends MIDlet {
    /**
     * The constructor sets both statics, and a later instance replaces them.
     */
    public static AppMidlet instance;
    public static BaseCanvas canvas;
    
    public AppMidlet(BaseCanvas gameCanvas) {
        instance = this;
        canvas = gameCanvas;
        Display.getDisplay(this).setCurrent(canvas);
    }
    
    protected void destroyApp(boolean unconditional) {
        canvas.stop(true);
    }
    
    protected void pauseApp() {
        canvas.pause();
    }
    
    protected void startApp() {
        BaseCanvas canvas = AppMidlet.canvas;
        // Holding threadLock makes the null check and thread creation one step, so repeated
        // startApp calls cannot start two threads.
        synchronized (canvas.threadLock) {
            // start the canvas thread the first time, otherwise just resume it
            if (canvas.thread == null && canvas.ready) {
                // The tick count restarts only with a new thread; resuming keeps it.
                canvas.tickCount = 0;
                canvas.thread = new Thread(canvas);
                canvas.thread.start();
            } else {
                canvas.resume();
            }
            return;
        }
    }
}
