/*
 * Abstract MIDlet base that holds one static instance and canvas, shows the canvas when
 * constructed, and passes lifecycle events to that canvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class p extends MIDlet
{
    public static p instance;
    public static ah canvas;

    protected void destroyApp(boolean unconditional) {
        canvas.release(true);
    }

    protected void pauseApp() {
        canvas.onPause();
    }

    public p(ah canvas) {
        instance = this;
        p.canvas = canvas;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void startApp() {
        ah canvas = p.canvas;
        synchronized (canvas.lock) {
            // A thread is created only when none exists and ready is set; while thread is
            // non-null, a repeated startApp calls resume instead of starting another.
            if (canvas.thread == null && canvas.ready) {
                canvas.tick = 0;
                canvas.thread = new Thread(canvas);
                canvas.thread.start();
            } else {
                canvas.resume();
            }

        }
    }
}
