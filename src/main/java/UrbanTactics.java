import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows one GameCanvas, which starts on the splash screen.
 */
public class UrbanTactics extends MIDlet {
	private static final Random generator = new Random();

	/**
	 * A number from 0 to bound - 1.
	 */
	public static int random (int bound) {
		return Math.abs(generator.nextInt() % bound);
	}

	public void startApp () {
		GameCanvas canvas = new GameCanvas(this);
		// The stored key mapping applies from the start, not only once the keys screen is shown.
		new KeyConfigScreen(canvas, null).loadKeys();
		Display.getDisplay(this).setCurrent(canvas);
		canvas.setScreen(new MainScreen(canvas, null, null));
	}

	public void pauseApp () {
	}

	public void destroyApp (boolean unconditional) {
		notifyDestroyed();
	}
}
