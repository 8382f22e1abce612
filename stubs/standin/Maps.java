/*
 * What the stand-in game server reads from the class path: the static data reply /static.bin
 * (unit types, terrain kinds, config) and the maps of /RP2.rp with their seats and starting units.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Maps {
	/** Map id of each map code: a code is the map's position in the client's full map list (MapData). */
	private static final int[] MAP_IDS = {
		2058, 2076, 2053, 2102, 2072, 2071, 2082, 2055, 2056, 2065, 2115, 2086, 2059, 2097, 2091, 2084,
		2090, 2100, 2061, 2064, 2068, 2075, 2089, 2092, 2096, 2105, 2108, 2079, 2052, 2048, 2050, 2063,
		2083, 2093, 2106, 2088, 2113, 2057, 2098, 2099, 2109, 2110, 2112, 2070, 2107, 2087, 2095, 2074,
		2054, 2066, 2077, 2078, 2101, 2114, 2085, 2073, 2103, 2069, 2062, 2080, 2051, 2067, 2060, -1, 2094
	};

	/** A map: its seat count and starting units, each {column, row, unit type id, seat, moves}. */
	static class Info {
		int seats;
		final List<int[]> units = new ArrayList<int[]>();
	}

	private static byte[] staticData;
	private static Map<Integer, Integer> typeMoves;
	private static boolean[] kinds;
	private static int configVersion;
	private static byte[][] page;
	private static final Map<Integer, Info> infos = new HashMap<Integer, Info>();

	static int mapId(int code) {
		return code >= 0 && code < MAP_IDS.length ? MAP_IDS[code] : -1;
	}

	/** The bytes of /static.bin, or null while it does not exist. */
	static synchronized byte[] staticData() {
		if (staticData == null) {
			staticData = resource("/static.bin");
			if (staticData != null) {
				// Unit types in slot order (h1) with their moves (Z1), terrain kinds (S0 g2 d), config 9.
				Tag root = Tag.readWbxml(staticData);
				TreeMap<Integer, int[]> slots = new TreeMap<Integer, int[]>();
				for (Tag type : root.find("E").all("F")) {
					slots.put(type.attr("h1", 0), new int[] {type.attr("d", 0), type.attr("Z1", 0)});
				}
				typeMoves = new LinkedHashMap<Integer, Integer>();
				for (int[] type : slots.values()) {
					typeMoves.put(type[0], type[1]);
				}
				kinds = new boolean[256];
				for (Tag kind : root.find("S0").all("g2")) {
					kinds[kind.attr("d", 0) & 0xFF] = true;
				}
				for (Tag value : root.find("L1").all("e2")) {
					if (value.attr("d", 0) == 9) {
						configVersion = value.attr("u0", 0);
					}
				}
			}
		}
		return staticData;
	}

	static int configVersion() {
		return staticData() == null ? 0 : configVersion;
	}

	/**
	 * The map's seats and units as the client builds them from the map objects (GameScreen.addMapObject,
	 * GameController): seats are the highest seat index of type 1 and 3 objects + 1 (at least 2); units
	 * are the type 3 objects, seat by seat, in unit type slot order, on cells whose kind is defined.
	 */
	static synchronized Info info(int mapId) throws IOException {
		Info info = infos.get(mapId);
		if (info != null) {
			return info;
		}
		if (staticData() == null) {
			throw new IOException("no /static.bin");
		}
		if (page == null) {
			page = entries(resource("/RP2.rp"));
		}
		int index = mapId & 0x3FF;
		if (page == null || mapId >> 10 != 2 || index >= page.length) {
			throw new IOException("no map " + mapId);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(page[index]));
		in.readUnsignedShort();
		in.readUnsignedShort();
		int cellW = in.readUnsignedShort();
		int cellH = in.readUnsignedShort();
		int layers = in.readUnsignedByte();
		in.readUnsignedByte();
		int[][] cells = new int[0][0];
		for (int l = 0; l < layers; l++) {
			int cols = in.readUnsignedShort();
			int rows = in.readUnsignedShort();
			cells = new int[cols][rows];
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					cells[col][row] = in.readUnsignedByte();
				}
			}
		}
		info = new Info();
		List<int[]> objects = new ArrayList<int[]>();
		for (int groups = in.readUnsignedByte(); groups > 0; groups--) {
			int type = in.readUnsignedByte();
			for (int count = in.readUnsignedShort(); count > 0; count--) {
				int px = in.readUnsignedShort();
				int py = in.readUnsignedShort();
				int row = (py - 1) / cellH;
				int col = row % 2 == 1 ? (px - 1) / cellW : (px + 1) / cellW;
				if (type == 3) {
					int key = in.readUnsignedShort();
					int seat = in.readUnsignedShort();
					objects.add(new int[] {col, row, key, seat});
					info.seats = Math.max(info.seats, seat + 1);
				} else if (type == 1) {
					info.seats = Math.max(info.seats, in.readUnsignedShort() + 1);
				} else if (type == 2) {
					in.skipBytes(10);
				}
			}
		}
		info.seats = Math.max(info.seats, 2);
		for (int seat = 0; seat < info.seats; seat++) {
			for (Map.Entry<Integer, Integer> type : typeMoves.entrySet()) {
				for (int[] o : objects) {
					if (o[3] == seat && o[2] == type.getKey() && o[0] >= 0 && o[0] < cells.length && o[1] >= 0
							&& o[1] < cells[o[0]].length && kinds[cells[o[0]][o[1]]]) {
						info.units.add(new int[] {o[0], o[1], o[2], seat, type.getValue()});
					}
				}
			}
		}
		infos.put(mapId, info);
		return info;
	}

	/** The entries of a resource page (HOST.md 4.2), or null without the page. */
	private static byte[][] entries(byte[] data) throws IOException {
		if (data == null) {
			return null;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		boolean wide = (in.readUnsignedByte() & 1) != 0;
		byte[][] entries = new byte[in.readUnsignedShort()][];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new byte[wide ? in.readInt() : in.readUnsignedShort()];
		}
		in.skipBytes(entries.length + 4);
		for (byte[] entry : entries) {
			in.readFully(entry);
		}
		return entries;
	}

	private static byte[] resource(String name) {
		InputStream in = Maps.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
