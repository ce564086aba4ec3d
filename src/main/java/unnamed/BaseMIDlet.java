/*
 * Ties the MIDlet lifecycle callbacks to one statically held GameCanvas: the constructor stores
 * both and shows the canvas, startApp starts or resumes the canvas thread, and pause and destroy
 * forward to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMIDlet extends MIDlet {	
	public static BaseMIDlet instance;
	public static GameCanvas canvas;
	protected void pauseApp(){
		canvas.pause();
	}
	protected void destroyApp(boolean unconditional)
	{
		canvas.shutdown(true);
	}

	public BaseMIDlet(GameCanvas canvas)
	{
		BaseMIDlet.instance = this;
		BaseMIDlet.canvas = canvas;
		
		Display.getDisplay(this).setCurrent(canvas);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() {
		GameCanvas root = canvas;
		
		// Start the game thread on first launch, otherwise resume it
		synchronized(root.lock)
		{
			// Any case other than no thread while running, including running being false, calls
			// resume instead.
			if ( root.thread == null && root.running ){
				root.tick = 0;
				root.thread = new Thread(root);
				root.thread.start();
			}
			else
				root.resume();
		}
	}
}
