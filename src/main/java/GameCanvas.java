import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Runtime half of the framework: the MIDlet link, the game thread with its frame loop and
 * lifecycle commands, keys, pointer and the platform wrappers. Mode 0 is the start-up screen,
 * mode 1 the main screen.
 */
public class GameCanvas extends MainCanvas implements Runnable {
	public static MIDlet midlet;
	public static int dragDistance;
	public static boolean dragSuppressed;
	public static boolean actionQueued;
	public static long sessionId = -1L;
	public static String playerName;
	public static byte menuState;
	public static int clockTicks;
	public static int lastTick;
	public static int lastTimeMs;
	public static int defaultPosition = -1;
	public static int overridePosition = -1;
	public static int savedIndex;
	public static short savedStep;
	public static long savedTime = -1L;

	static final int FRAME_MS = 40;
	// a key held this long repeats
	static final int REPEAT_MS = 400;
	// key numbers of the device keys that are not game actions or digits
	static final byte KEY_BACK = 7;
	static final byte KEY_LEFT_SOFT = 27;
	static final byte KEY_RIGHT_SOFT = 28;

	private int canvasMode;
	private Thread thread;
	private volatile boolean running;
	private volatile boolean paused;
	private volatile boolean initialized;
	private volatile boolean hostExit;
	private long lastFrameTime;
	private int frameDelta;
	private boolean sizeChangedFlag;
	// the next paint clears the screen first
	volatile boolean clearPending;
	private int[] commands = new int[16];
	private int commandCount;

	// bit k of each mask is key number k
	private int keysDown;
	private int keysQueued;
	private int keysPressed;
	private int keysSeen;
	private long[] downSince = new long[32];
	private int inputDelay;

	// pointer events: state (1 pressed, 2 dragged, 3 released), x, y
	private int[] pointerQueue = new int[48];
	private int pointerCount;
	private byte pointerState;
	private int pointerX;
	private int pointerY;
	private boolean pointerEnabled;
	private int areaX;
	private int areaY;
	private int areaW = Integer.MAX_VALUE;
	private int areaH = Integer.MAX_VALUE;
	private int dragStartX;
	private int dragStartY;
	private boolean touchActivity;

	public GameCanvas(MIDlet m, int mode) {
		midlet = m;
		this.canvasMode = mode;
		setFullScreenMode(true);
	}

	public MIDlet getMIDlet() {
		return midlet;
	}

	// ---- guards ----

	public static boolean checkHash0() {
		return false;
	}

	public static boolean checkHash9() {
		return false;
	}

	public static boolean checkHash17() {
		return false;
	}

	public static boolean checkNameHash() {
		return false;
	}

	public static boolean checkLoadGuard() {
		return false;
	}

	// ---- statics ----

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static InputStream openResource(Class owner, String name) {
		return owner.getResourceAsStream(name);
	}

	/**
	 * Forgets the session: player, menu counter, ticks and saved positions.
	 */
	public static void resetStatics() {
		sessionId = -1L;
		playerName = null;
		menuState = 0;
		clockTicks = 0;
		lastTick = 0;
		lastTimeMs = 0;
		defaultPosition = -1;
		overridePosition = -1;
		savedIndex = 0;
		savedStep = 0;
		savedTime = -1L;
		dragDistance = 0;
		dragSuppressed = false;
		actionQueued = false;
	}

	// ---- start-up and loop ----

	/**
	 * Shows the start-up screen and runs the start-up on its own thread, which then hands over to
	 * the main screen.
	 */
	public void start2() {
		Display.getDisplay(midlet).setCurrent(this);
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		if (canvasMode == 0) {
			repaint();
			serviceRepaints();
			System.gc();
			((UniWarMIDlet) midlet).showMainScreen();
			return;
		}
		lastFrameTime = System.currentTimeMillis();
		handleCommand(0);
		initialized = true;
		while (running) {
			long start = System.currentTimeMillis();
			frameDelta = (int) Math.min(Math.max(start - lastFrameTime, 0L), 250L);
			lastFrameTime = start;
			int cmd;
			while (running && (cmd = nextCommand()) != -1) {
				handleCommand(cmd);
			}
			if (running && !paused) {
				updateFrame();
				afterFrame();
				repaint();
				serviceRepaints();
			}
			long spent = System.currentTimeMillis() - start;
			sleepFor(spent < FRAME_MS ? (int) (FRAME_MS - spent) : 1);
		}
	}

	static void sleepFor(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Game step of one frame; the main screen overrides it.
	 */
	public void updateFrame() {
	}

	/**
	 * Runs after updateFrame in every frame.
	 */
	void afterFrame() {
	}

	/**
	 * Paints one frame; the start-up screen is plain black.
	 */
	public void paintScreen(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	public void paint(Graphics g) {
		if (canvasMode != 0 && !initialized) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		if (clearPending) {
			// all that paints on the cleared screen paints in full
			clearPending = false;
			fullRedraw = true;
			clearScreen(g);
		}
		paintScreen(g);
		fullRedraw = false;
	}

	/**
	 * Milliseconds since the previous frame.
	 */
	public int getFrameDelta() {
		return frameDelta;
	}

	// ---- lifecycle commands ----

	/**
	 * Queues a command for the game thread: 0 init, 1 hide, 2 show, 3 exit, 4 size change, 5
	 * resume sound.
	 */
	public void requestCommand(int cmd) {
		synchronized (commands) {
			if (commandCount == commands.length) {
				int[] grown = new int[commandCount << 1];
				System.arraycopy(commands, 0, grown, 0, commandCount);
				commands = grown;
			}
			commands[commandCount++] = cmd;
		}
	}

	/**
	 * The host's lifecycle call; exit (3) from the host needs no notifyDestroyed, which would end
	 * whatever MIDlet the host runs by the time the command is reached.
	 */
	public void setState(int cmd) {
		if (cmd == 3) {
			hostExit = true;
		}
		requestCommand(cmd);
	}

	private int nextCommand() {
		synchronized (commands) {
			if (commandCount == 0) {
				return -1;
			}
			int cmd = commands[0];
			commandCount--;
			System.arraycopy(commands, 1, commands, 0, commandCount);
			return cmd;
		}
	}

	public void handleCommand(int cmd) {
		switch (cmd) {
			case 0:
				resetKeys();
				fullRedraw = true;
				break;
			case 1:
				paused = true;
				resetKeys();
				break;
			case 2:
				paused = false;
				fullRedraw = true;
				resetKeys();
				requestCommand(5);
				break;
			case 3:
				running = false;
				if (!hostExit) {
					midlet.notifyDestroyed();
				}
				break;
			case 4:
				sizeChangedFlag = true;
				fullRedraw = true;
				break;
			default:
				break;
		}
	}

	/**
	 * The first show starts the game thread, which runs command 0 before anything else.
	 */
	public void showNotify() {
		if (canvasMode == 0) {
			return;
		}
		if (thread == null) {
			running = true;
			thread = new Thread(this);
			thread.start();
		}
		requestCommand(2);
	}

	public void hideNotify() {
		if (canvasMode != 0) {
			requestCommand(1);
		}
	}

	protected void sizeChanged(int w, int h) {
		if (canvasMode != 0) {
			requestCommand(4);
		}
	}

	/**
	 * True once after each size change.
	 */
	public boolean sizeChanged() {
		boolean changed = sizeChangedFlag;
		sizeChangedFlag = false;
		return changed;
	}

	public int queryWidth() {
		return getWidth();
	}

	public int queryHeight() {
		return getHeight();
	}

	public int getScreenWidth() {
		return getWidth();
	}

	public int getScreenHeight() {
		return getHeight();
	}

	// ---- keys ----

	/**
	 * Key number of a device key: game actions keep their Canvas numbers (up 1, left 2, right 5,
	 * down 6, fire 8, game A-D 9-12), digit d is 16 + d, the soft keys are 27 and 28, clear is 7.
	 */
	int deviceKey(int keyCode) {
		switch (keyCode) {
			case -6:
			case -21:
				return KEY_LEFT_SOFT;
			case -7:
			case -22:
				return KEY_RIGHT_SOFT;
			case -8:
			case -11:
				return KEY_BACK;
			default:
				break;
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return 16 + keyCode - KEY_NUM0;
		}
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	public void keyPressed(int keyCode) {
		int key = deviceKey(keyCode);
		if (key != 0) {
			pressKey((byte) key);
		}
	}

	public void keyReleased(int keyCode) {
		int key = deviceKey(keyCode);
		if (key != 0) {
			releaseKey((byte) key);
		}
	}

	public synchronized void pressKey(byte key) {
		if (key > 0 && key < 32) {
			if ((keysDown & 1 << key) == 0) {
				downSince[key] = System.currentTimeMillis();
			}
			keysDown |= 1 << key;
			keysQueued |= 1 << key;
			keysSeen |= 1 << key;
		}
	}

	public synchronized void releaseKey(byte key) {
		if (key > 0 && key < 32) {
			keysDown &= ~(1 << key);
		}
	}

	/**
	 * Takes the presses since the last frame as this frame's presses; while an input delay runs
	 * they are dropped.
	 */
	public synchronized void updateKeys() {
		keysPressed = keysQueued;
		keysQueued = 0;
		if (inputDelay > 0) {
			inputDelay -= frameDelta;
			keysPressed = 0;
		}
	}

	public synchronized void resetKeys() {
		keysDown = 0;
		keysQueued = 0;
		keysPressed = 0;
	}

	public void setInputDelay(int ms) {
		inputDelay = ms;
	}

	/**
	 * True when the key was pressed in this frame.
	 */
	public boolean isKeyPressed(byte key) {
		return inputDelay <= 0 && key > 0 && key < 32 && (keysPressed & 1 << key) != 0;
	}

	public boolean keyPressed(byte key) {
		return isKeyPressed(key);
	}

	/**
	 * True in the frame the key was pressed, then, while it stays down, in every frame from
	 * REPEAT_MS on: a press moves one step, holding the key repeats.
	 */
	public boolean isKeyDown(byte key) {
		return inputDelay <= 0 && key > 0 && key < 32 && ((keysPressed & 1 << key) != 0
			|| (keysDown & 1 << key) != 0 && System.currentTimeMillis() - downSince[key] >= REPEAT_MS);
	}

	public boolean keyHeld(byte key) {
		return isKeyDown(key);
	}

	/**
	 * True once a device key giving this key number has been pressed.
	 */
	public boolean isKeyMapped(byte key) {
		return key > 0 && key < 32 && (keysSeen & 1 << key) != 0;
	}

	public boolean backPressed() {
		return isKeyPressed(KEY_BACK);
	}

	/**
	 * Keypad 5, the select key.
	 */
	public boolean isSelectPressed() {
		return isKeyPressed((byte) 21);
	}

	// ---- pointer ----

	public boolean setPointerEnabled(boolean enabled) {
		synchronized (pointerQueue) {
			pointerEnabled = enabled;
			pointerCount = 0;
		}
		return hasPointerEvents();
	}

	/**
	 * Only events inside this rectangle are queued.
	 */
	public boolean setPointerArea(int x, int y, int w, int h) {
		areaX = x;
		areaY = y;
		areaW = w;
		areaH = h;
		return true;
	}

	private void queuePointer(int state, int x, int y) {
		synchronized (pointerQueue) {
			if (!pointerEnabled || x < areaX || y < areaY || x >= areaX + areaW || y >= areaY + areaH) {
				return;
			}
			// a full queue drops its oldest event
			if (pointerCount * 3 == pointerQueue.length) {
				pointerCount--;
				System.arraycopy(pointerQueue, 3, pointerQueue, 0, pointerCount * 3);
			}
			int i = pointerCount * 3;
			pointerQueue[i] = state;
			pointerQueue[i + 1] = x;
			pointerQueue[i + 2] = y;
			pointerCount++;
			touchActivity = true;
		}
	}

	protected void pointerPressed(int x, int y) {
		dragStartX = x;
		dragStartY = y;
		dragDistance = 0;
		queuePointer(1, x, y);
	}

	protected void pointerDragged(int x, int y) {
		int d = Math.max(Math.abs(x - dragStartX), Math.abs(y - dragStartY));
		if (d > dragDistance) {
			dragDistance = d;
		}
		if (dragDistance >= 75) {
			dragSuppressed = true;
		}
		queuePointer(2, x, y);
	}

	protected void pointerReleased(int x, int y) {
		queuePointer(3, x, y);
	}

	/**
	 * Takes the oldest queued pointer event as the current one; false when none is queued (the
	 * current event then stays).
	 */
	public boolean pollPointerEvent() {
		synchronized (pointerQueue) {
			if (pointerCount == 0) {
				return false;
			}
			pointerState = (byte) pointerQueue[0];
			pointerX = pointerQueue[1];
			pointerY = pointerQueue[2];
			pointerCount--;
			System.arraycopy(pointerQueue, 3, pointerQueue, 0, pointerCount * 3);
			return true;
		}
	}

	public byte getPointerState() {
		return pointerState;
	}

	public int getPointerX() {
		return pointerX;
	}

	public int getPointerY() {
		return pointerY;
	}

	/**
	 * True once after any pointer event arrived.
	 */
	public boolean updateTouch() {
		boolean active = touchActivity;
		touchActivity = false;
		return active;
	}

	// ---- platform ----

	public void vibrate(int ms) {
		Display.getDisplay(midlet).vibrate(ms);
	}

	public void platformRequest(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}
}
