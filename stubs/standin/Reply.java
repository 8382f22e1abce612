/*
 * A reply of the stand-in game server: WBXML with literal names only (HOST.md 1.4), root a and
 * header b/d, which bytes() closes.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

class Reply {
	private final ByteArrayOutputStream table = new ByteArrayOutputStream();
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final Map<String, Integer> names = new HashMap<String, Integer>();

	Reply(int command) {
		open("a").open("b").text("d", command).close();
	}

	/** An element with content, ended by close(). attrs are name, value pairs; null values are left out. */
	Reply open(String name, Object... attrs) {
		return start(name, 0x40, attrs);
	}

	Reply empty(String name, Object... attrs) {
		return start(name, 0, attrs);
	}

	Reply text(String name, Object value) {
		if (value == null) {
			return empty(name);
		}
		start(name, 0x40);
		inline(value);
		return close();
	}

	Reply close() {
		body.write(0x01);
		return this;
	}

	byte[] bytes() {
		close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(3);
		out.write(1);
		number(out, 2252);
		number(out, table.size());
		out.write(table.toByteArray(), 0, table.size());
		out.write(body.toByteArray(), 0, body.size());
		return out.toByteArray();
	}

	private Reply start(String name, int content, Object... attrs) {
		boolean any = false;
		for (int i = 1; i < attrs.length; i += 2) {
			any |= attrs[i] != null;
		}
		body.write(0x04 | content | (any ? 0x80 : 0));
		number(body, offset(name));
		if (any) {
			for (int i = 1; i < attrs.length; i += 2) {
				if (attrs[i] != null) {
					body.write(0x04);
					number(body, offset((String) attrs[i - 1]));
					inline(attrs[i]);
				}
			}
			body.write(0x01);
		}
		return this;
	}

	private void inline(Object value) {
		byte[] bytes = String.valueOf(value).getBytes(GameServer.CP1252);
		body.write(0x03);
		body.write(bytes, 0, bytes.length);
		body.write(0);
	}

	private int offset(String name) {
		Integer offset = names.get(name);
		if (offset == null) {
			offset = table.size();
			names.put(name, offset);
			byte[] bytes = name.getBytes(GameServer.CP1252);
			table.write(bytes, 0, bytes.length);
			table.write(0);
		}
		return offset;
	}

	private static void number(ByteArrayOutputStream out, int value) {
		int shift = 28;
		while (shift > 0 && value >>> shift == 0) {
			shift -= 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write(0x80 | value >>> shift & 0x7F);
		}
		out.write(value & 0x7F);
	}
}
