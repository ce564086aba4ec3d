/*
 * Holds the lock, thread, running flag and tick counter that BaseMIDlet reads; pause, shutdown and
 * resume do nothing here.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public abstract class GameCanvas extends Canvas implements Runnable {
	public Object lock;
	public Thread thread;
	public boolean running;
	public int tick;
	public void pause() {
		
	}
	public void shutdown(boolean unconditional) {
		
	}
	public void resume() {
		
	}
}
