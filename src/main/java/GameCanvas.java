/*
 * Runs a fixed-step game loop on a Nokia full-screen canvas. A background thread keeps requesting
 * paints, and each paint uses up the elapsed time in 33 ms steps: it drains queued key events into
 * the current Scene, calls its update, then paints it once. Key callbacks fill a 32-slot ring
 * buffer guarded by the buffer's own monitor, and paint empties that buffer. A static offset pair
 * holds the translation that centers the gameWidth by gameHeight area on screen, and scenes read
 * it through getOffsetX/getOffsetY. The canvas also loads a table of string arrays from a resource
 * and keeps one reusable Sound for tone playback.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements Runnable {
	/**
	 * Checked only by playSound; stopSound stops a playing sound whatever this flag holds.
	 */
	public static boolean soundEnabled = true;
	
	/**
	 * Two-level table filled by loadStrings: one element per module, each a Vector of String
	 * arrays, and a slot stays null where the resource gave no entries.
	 */
	private final Vector strings = new Vector();
	public static int gameWidth = 128;
	public static int gameHeight = 128;
	private Sound sound;

	/**
	 * Shared by every caller of translate; paint resets it to 0,0 at the start of each frame's
	 * drawing before centering.
	 */
	private static int offsetX, offsetY;

	private Scene currentScreen;

	private Thread thread;
	private boolean running;

	public static Font font;

	private static final int KEY_PRESSED = 0;
	private static final int KEY_RELEASED = 1;
	private static final int KEY_REPEATED = 2;
	private static final int KEY_QUEUE_SIZE = 32;
	/**
	 * Each slot holds a [type, keyCode] pair; head == tail means empty and one slot is always left
	 * free, so at most 31 events wait at once.
	 */
	private int[][] keyQueue;
	private int queueHead, queueTail;

	private MIDlet midlet;

	/**
	 * accumulator holds milliseconds not yet simulated; lastTime marks the end of the previous
	 * paint.
	 */
	long frameTime, lastTime, accumulator;
	
	public GameCanvas (MIDlet midlet){
		try {
			// A missing or malformed resource is ignored here, and the table keeps whatever was
			// read before the failure.
			loadStrings("/0.dat");
		} catch (Exception e) {};
		this.midlet = midlet;

		keyQueue = new int[KEY_QUEUE_SIZE][2];
		queueHead = 0;
		queueTail = 0;

		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		currentScreen = null;

		running = true;
		// Set before the thread runs too, or a paint that comes first catches up from time 0.
		lastTime = System.currentTimeMillis();

		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		try {
			accumulator = 0;
			lastTime = System.currentTimeMillis();

			while (running) {
				repaint();
				// Waits for that paint, so the requests do not starve the thread that paints. The
				// yield makes the loop read the display anew while the canvas is not yet shown.
				serviceRepaints();
				Thread.yield();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void translate (int x, int y) { 
		offsetX += x;
		offsetY += y; 
		setOffset(offsetX, offsetY);
	}
	private static void setOffset (int x, int y) { 
		offsetX = x; 
		offsetY = y; 
	}

	public static int getOffsetX () { return offsetX; }
	public static int getOffsetY () { return offsetY; }
	
	public void paint (Graphics g) {
		frameTime = System.currentTimeMillis();

		// Adds the time since the previous paint finished.
		accumulator += frameTime - lastTime;

		boolean rendered = false;
		
		// Takes one 33 ms step for each whole step owed and keeps the remainder; e.g. 80 ms owed
		// gives two steps and leaves 14, and exactly 33 owed waits for more.
		while (accumulator > 33) {
			rendered = true;
			accumulator -= 33;

			if (currentScreen != null) {
				// Handle input

				synchronized (keyQueue) {
					int[] event;

					// Drains every queued event before the update. The queue lock is held across
					// the drain and the update, so key callbacks wait instead of adding events
					// mid-step, and dequeueKey re-enters the same monitor.
					do {
						event = dequeueKey();

						if (event != null) {
						int keyCode = event[1];
						// Passes both the game action (UP, FIRE and so on) and the raw code, so a
						// scene can match either.
						int gameAction = getGameAction(keyCode);

						switch (event[0]) {
						case KEY_PRESSED:
							currentScreen.onPress(gameAction, keyCode);
							break;
						case KEY_RELEASED:
							currentScreen.onRelease(gameAction, keyCode);
							break;
						case KEY_REPEATED:
							currentScreen.onDrag(gameAction, keyCode);
							break;
						}
						}
					} while (event != null);
					
					// Update Game Logic
					currentScreen.update(33);
				}
			}
		}

		// Stamped after the steps, so the time spent running them is not added to the next frame's
		// owed time.
		lastTime = System.currentTimeMillis();

		// If no step ran, nothing is drawn this time.
		if (!rendered) return;

		if (currentScreen != null) {
			// Paint stuff

			g.setFont(font);

			// Offset reset, then centered; e.g. a 176x208 screen gives offset (24, 40), and the
			// clip limits drawing to the 128x128 game area.
			setOffset(0, 0);

			translate((getWidth() - gameWidth) / 2, (getHeight() - gameHeight) / 2);
			g.setClip(getOffsetX(), getOffsetY(), gameWidth, gameHeight);

			currentScreen.paint(g);

			// Undoes the centering shift; negating before the division gives the same amount
			// because int division truncates toward zero.
			translate(-(getWidth() - gameWidth) / 2, -(getHeight() - gameHeight) / 2);
		}
	}

	/**
	 * Calls onHide on the old scene, then onShow on the new one; screen must not be null.
	 */
	public void setScreen (Scene screen) {
		if (currentScreen != null)
			currentScreen.onHide();

		currentScreen = screen;

		currentScreen.onShow();
	}

	public void keyPressed (int keyCode) {
		enqueueKey(KEY_PRESSED, keyCode);
	}
	public void keyReleased (int keyCode) {
		enqueueKey(KEY_RELEASED, keyCode);
	}
	public void keyRepeated (int keyCode) {
		enqueueKey(KEY_REPEATED, keyCode);
	}

	/**
	 * When the buffer already holds 31 events, the new event is dropped.
	 */
	public void enqueueKey (int type, int keyCode) {
		synchronized (keyQueue) {
			if ((queueTail+1)%KEY_QUEUE_SIZE == queueHead) {
			} else {
				keyQueue[queueTail][0] = type;
				keyQueue[queueTail][1] = keyCode;
				queueTail++;
				if (queueTail == KEY_QUEUE_SIZE) queueTail = 0;
			}
		}
	}

	/**
	 * Returns the buffer's own slot array, not a copy, so the caller must read it before
	 * enqueueKey reuses that slot; paint does this while holding the lock.
	 */
	public int[] dequeueKey () {
		int[] keyEvent;

		synchronized (keyQueue) {
			if (queueTail == queueHead) {
				keyEvent = null;
			} else {
				keyEvent = keyQueue[queueHead];
				queueHead++;
				if (queueHead == KEY_QUEUE_SIZE) queueHead = 0;
			}
		}

		return keyEvent;
	}

	public void exit () {
		((UrbanTactics)midlet).destroyApp(true);
	}
	
	/**
	 * Rebuilds the tone table on every call; id picks one of its five entries and loop is passed
	 * to Sound.play.
	 */
	public void playSound(int id, int loop)
	{
		// Nokia tone sequences
		byte[][] sounds = new byte[][] {
				{2, 74, 58, 64, 4, 0, 87, 24, 80, -120, 54, -126, -24, 73, 32, 32, -29, 13, -64, -28, 13, -112, -125, 13, -64, -124, 12, -64, -68, 11, 84, -67, 75, 84, -67, 75, 84, -67, 75, 84, -67, 75, 84, -67, 75, 84, -67, 75, 84, -67, 75, 84, -67, 76, -44, -67, 75, 84, -67, 76, -44, -35, 78, 85, 36, -22, 81, 0, 0}
				,
				{2, 74, 58, -128, 64, 0, -56, -114, -66, 90, -123, -88, 90, -128, 0}
				,
				{2, 74, 58, -128, 64, 0, -51, 68, 117, -14, 44, 34, -64, 0}
				,
				{2, 74, 58, -128, 64, 1, 78, -114, 77, -13, 16, 45, 2, 48, 53, 2, -48, 57, 0, 0}
				,
				{2, 74, 58, -128, 64, 0, -51, 69, -14, 80, 47, 3, 112, 0}
				};
		if (soundEnabled) {
			// The Sound object is created on the first call and re-initialized with init on later
			// calls.
			if (sound == null) {
				sound = new Sound(sounds[id], Sound.FORMAT_TONE);
			} else {
				sound.init(sounds[id], Sound.FORMAT_TONE);
			}
			sound.play(loop);
		}
	}

	public void stopSound()
	{
		if (sound != null) 
			sound.stop();
	}
	
	/**
	 * Reads the whole resource into memory, then parses it. A byte gives the module count; each
	 * module starts with a byte giving its entry count; each entry starts with a byte giving its
	 * string count, followed by that many readUTF strings. Counts are signed bytes.
	 */
	public void loadStrings (String path) throws Exception {
		DataInputStream data;
		InputStream is;
		int i, c, j, k;
		ByteArrayOutputStream bo;

		is = this.getClass().getResourceAsStream(path);
		bo = new ByteArrayOutputStream();
		while ((c = is.read()) != -1)
			bo.write(c);
		is.close();
		data = new DataInputStream(new ByteArrayInputStream(bo.toByteArray()));

		i = data.readByte();

		strings.setSize(i);

		for (j = 0; j < strings.size(); j++) {
			Vector v = new Vector();

			c = data.readByte();

			v.setSize(c);

			for (k = 0; k < v.size(); k++) {
				c = data.readByte();

				// An entry whose count is zero or less stays null.
				if (c > 0) {
					String[] s = new String[c];

					for (i = 0; i < s.length; i++) {
						s[i] = data.readUTF();
					}

					v.setElementAt(s, k);
				}
			}

			// A module with no entries leaves its slot null.
			if (v.size() > 0) {
				strings.setElementAt(v, j);
			}
		}
	}
	
	/**
	 * Throws if either index is out of range or the module slot is null.
	 */
	public final String[] getString (int module, int id)
	{
		return (String[])((Vector)strings.elementAt(module)).elementAt(id);
	}

}
