/*
 * Abstract MIDlet base that holds one static instance and canvas, shows the canvas when
 * constructed, and passes lifecycle events to that canvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class ScreenMidlet extends MIDlet
{
    public static ScreenMidlet instance;
    public static BaseScreen canvas;

    protected void destroyApp(boolean unconditional) {
        canvas.exitGame(true);
    }

    protected void pauseApp() {
        canvas.pauseSound();
    }

    public ScreenMidlet(BaseScreen canvas) {
        instance = this;
        ScreenMidlet.canvas = canvas;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void startApp() {
        BaseScreen canvas = ScreenMidlet.canvas;
        synchronized (canvas.lock) {
            // A thread is created only when none exists and running is set; while gameThread is
            // non-null, a repeated startApp calls wakeLoop instead of starting another.
            if (canvas.gameThread == null && canvas.running) {
                canvas.frameCounter = 0;
                canvas.gameThread = new Thread(canvas);
                canvas.gameThread.start();
            } else {
                canvas.wakeLoop();
            }

        }
    }
}
