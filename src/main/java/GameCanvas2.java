import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * Services of the main screen: HTTP, record-store slots, sound settings, the static parse,
 * format and read helpers, and the map loader.
 */
public abstract class GameCanvas2 extends GameCanvas {
	public static byte[] readBuffer;
	public static int readOffset;
	private static Random random = new Random();

	HttpDownloader activeDownload;
	AudioPlayer audioPlayer;
	public boolean soundEnabled = true;
	public boolean soundOverrideActive;
	public boolean soundOverrideEnabled;
	private boolean settingsLoaded;

	// map data read by readBits
	private byte[] mapData;
	private int mapBit;

	public GameCanvas2(MIDlet midlet) {
		super(midlet, 1);
	}

	/**
	 * Gets the HTTP status (or a negative stage code) and the body of the reply to postData.
	 */
	public abstract void handleServerReply(int code, byte[] data);

	public abstract void setMapHeader(int mapType, int flags, int left, int width, int height, int layers, int extra);

	public abstract void onMapLayer(int layer, int count);

	public abstract void initMapCells(int columns, int rows);

	public abstract void setMapCell(int column, int row, int kind);

	public abstract void onMapObjectCount(int type, int count);

	public abstract void addMapObject(int type, int posX, int posY);

	void afterFrame() {
		if (audioPlayer != null) {
			audioPlayer.run();
		}
	}

	// ---- HTTP ----

	/**
	 * Posts body to url on a new download thread; headers are "key: value" lines. A later post
	 * replaces this one.
	 */
	public void postData(String url, String headers, byte[] body) {
		HttpDownloader d = new HttpDownloader();
		d.owner = this;
		d.url = url;
		d.headers = headers;
		d.postData = body;
		activeDownload = d;
		d.start();
	}

	/**
	 * Drops the download in flight; its reply is never delivered.
	 */
	public void clearPending() {
		HttpDownloader d = activeDownload;
		activeDownload = null;
		if (d != null) {
			d.close();
		}
	}

	public static void onDownloadComplete(GameCanvas2 owner, int code, byte[] data) {
		owner.activeDownload = null;
		owner.handleServerReply(code, data);
	}

	// ---- record stores ----

	static String slotName(int slot) {
		return "slot" + slot;
	}

	/**
	 * Keeps the bytes as record 1 of the slot's record store; null clears the slot.
	 */
	public void sendSession(int slot, byte[] bytes) {
		if (bytes == null) {
			clearSlot(slot);
			return;
		}
		GameController.writeStore(slotName(slot), bytes);
	}

	public void clearSlot(int slot) {
		GameController.deleteStore(slotName(slot));
	}

	// ---- sound settings ----

	/**
	 * save false reads the sound flag once; save true writes it.
	 */
	public void syncSettings(boolean save) {
		if (save) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bos);
				out.writeBoolean(soundEnabled);
				out.close();
				GameController.writeStore("snd", bos.toByteArray());
			} catch (Exception e) {
			}
			settingsLoaded = true;
		} else if (!settingsLoaded) {
			settingsLoaded = true;
			byte[] record = GameController.readStore("snd");
			if (record != null && record.length > 0) {
				soundEnabled = record[0] != 0;
			}
		}
	}

	public boolean isSoundOn() {
		return audioPlayer != null ? audioPlayer.isEnabled() : soundEnabled;
	}

	public void setSoundOn(boolean on) {
		if (audioPlayer != null) {
			audioPlayer.setEnabled(on);
		} else {
			soundEnabled = on;
			syncSettings(true);
		}
	}

	// ---- parse and format ----

	/**
	 * Decimal value of text, or dflt when text is null or no number.
	 */
	public static int parseInt(String text, int dflt) {
		if (text == null) {
			return dflt;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public static void appendNumber(StringBuffer sb, int n) {
		sb.append(n);
	}

	/**
	 * Appends n with its thousands grouped by ','.
	 */
	public static void formatCount(StringBuffer sb, int n) {
		if (n < 0) {
			sb.append('-');
			n = -n;
		}
		String digits = Integer.toString(n);
		int len = digits.length();
		for (int i = 0; i < len; i++) {
			if (i > 0 && (len - i) % 3 == 0) {
				sb.append(',');
			}
			sb.append(digits.charAt(i));
		}
	}

	/**
	 * Sorts the first count values ascending.
	 */
	public static void sort(int[] values, int count) {
		for (int i = 1; i < count; i++) {
			int v = values[i];
			int j = i - 1;
			while (j >= 0 && values[j] > v) {
				values[j + 1] = values[j];
				j--;
			}
			values[j + 1] = v;
		}
	}

	/**
	 * First index in values[0..last] (sorted) whose value is at least key; last + 1 when none.
	 */
	public static int lowerBound(int[] values, int last, int key) {
		int lo = 0;
		int hi = last + 1;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (values[mid] < key) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	public static void sleep(int ms) {
		sleepFor(ms);
	}

	/**
	 * A fresh hex string from the clock and a random number.
	 */
	public static String createNonce() {
		return Long.toString(System.currentTimeMillis(), 16) + Long.toString(random.nextLong() & Long.MAX_VALUE, 16);
	}

	// ---- class-path data and the static byte reader ----

	/**
	 * The class-path resource "/" + name + ".bin", or null when absent.
	 */
	public static byte[] readBytes(String name) {
		InputStream in = openResource(GameCanvas2.class, "/" + name + ".bin");
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			int n;
			while ((n = in.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	public static byte readByte() {
		return readBuffer[readOffset++];
	}

	public static boolean readBoolean() {
		return readBuffer[readOffset++] != 0;
	}

	public static short readShort() {
		int v = (readBuffer[readOffset] & 255) << 8 | readBuffer[readOffset + 1] & 255;
		readOffset += 2;
		return (short) v;
	}

	public static int readInt() {
		int v = (readBuffer[readOffset] & 255) << 24 | (readBuffer[readOffset + 1] & 255) << 16
				| (readBuffer[readOffset + 2] & 255) << 8 | readBuffer[readOffset + 3] & 255;
		readOffset += 4;
		return v;
	}

	// ---- maps ----

	/**
	 * Reads map resource id (2048..2115) and hands it to the map callbacks: the header, then per
	 * layer its size and cells row by row, then the object groups. addMapObject reads the extra
	 * fields of each object itself through readBits.
	 */
	public void loadMap(int id) {
		mapData = ResourceLoader.readBytes(id);
		mapBit = 0;
		int mapType = readBits(8);
		int flags = readBits(8);
		int left = readBits(16);
		int cellW = readBits(16);
		int cellH = readBits(16);
		int layers = readBits(8);
		int extra = readBits(8);
		setMapHeader(mapType, flags, left, cellW, cellH, layers, extra);
		for (int l = 0; l < layers; l++) {
			int cols = readBits(16);
			int rows = readBits(16);
			onMapLayer(l, cols * rows);
			initMapCells(cols, rows);
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					setMapCell(col, row, readBits(8));
				}
			}
		}
		int groups = readBits(8);
		for (int g = 0; g < groups; g++) {
			int type = readBits(8);
			int count = readBits(16);
			onMapObjectCount(type, count);
			for (int i = 0; i < count; i++) {
				int px = readBits(16);
				int py = readBits(16);
				addMapObject(type, px, py);
			}
		}
		mapData = null;
	}

	public void setLevel(int id) {
		loadMap(id);
	}

	/**
	 * The next n bits (n <= 32) of the map being loaded, most significant first.
	 */
	public int readBits(int n) {
		int v = 0;
		for (int i = 0; i < n; i++) {
			int b = mapData[mapBit >> 3] >> (7 - (mapBit & 7)) & 1;
			v = v << 1 | b;
			mapBit++;
		}
		return v;
	}

	// ItemListScreen's name for getFrameDelta (one-line alias).
	public int getCenterX() { return getFrameDelta(); }
}
