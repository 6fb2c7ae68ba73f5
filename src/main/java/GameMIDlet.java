import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the protection screen first (GameScreen), which calls onSplashDone and
 * startGame after its splash time; then GameCanvas, repainted by the frame loop.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
	// the frame time, as the splash's
	static final int FRAME_TIME = 64;
	static int frameCounter;
	static GameMIDlet instance;
	GameCanvas canvas;
	boolean running;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// the first start shows the protection screen; a resume finds a screen already shown
		if (Display.getDisplay(this).getCurrent() == null) {
			new GameScreen(this).startThread();
		}
	}

	public void onSplashDone() {
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void startGame() {
		if (canvas == null) {
			onSplashDone();
		}
		running = true;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			++frameCounter;
			canvas.repaint();
			canvas.serviceRepaints();
			long spent = System.currentTimeMillis() - start;
			if (spent < FRAME_TIME) {
				try {
					Thread.sleep(FRAME_TIME - spent);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}
}
