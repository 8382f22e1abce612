/*
 * An element of the stand-in game server's documents: a request read leniently from tag-coded
 * XML text (no escaping, so a text element ends at the first closing tag of its own name), or
 * the WBXML static data document.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Tag {
	private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z][0-9]?)=\"([^\"]*)\"");

	final String name;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	final List<Tag> kids = new ArrayList<Tag>();
	String text;

	Tag(String name) {
		this.name = name;
	}

	/** The first child of that name, or null. */
	Tag find(String name) {
		for (Tag kid : kids) {
			if (kid.name.equals(name)) {
				return kid;
			}
		}
		return null;
	}

	List<Tag> all(String name) {
		List<Tag> list = new ArrayList<Tag>();
		for (Tag kid : kids) {
			if (kid.name.equals(name)) {
				list.add(kid);
			}
		}
		return list;
	}

	String text(String name) {
		Tag tag = find(name);
		return tag == null ? null : tag.text;
	}

	int number(String name, int dflt) {
		return toInt(text(name), dflt);
	}

	int attr(String name, int dflt) {
		return toInt(attrs.get(name), dflt);
	}

	static int toInt(String text, int dflt) {
		try {
			return text == null ? dflt : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** The root element of a request, or null when the text holds none. */
	static Tag parse(String text) {
		List<Tag> top = new ArrayList<Tag>();
		return read(text, 0, text.length(), top) && !top.isEmpty() ? top.get(0) : null;
	}

	/** Reads text[from, to) as a run of elements into list; false when it is not one. */
	private static boolean read(String text, int from, int to, List<Tag> list) {
		for (int i = from; i < to; ) {
			if (Character.isWhitespace(text.charAt(i))) {
				i++;
				continue;
			}
			if (text.charAt(i) != '<' || i + 1 >= to || !isLetter(text.charAt(i + 1))) {
				return false;
			}
			int end = text.indexOf('>', i);
			if (end < 0 || end >= to) {
				return false;
			}
			boolean empty = text.charAt(end - 1) == '/';
			String head = text.substring(i + 1, empty ? end - 1 : end);
			int cut = 0;
			while (cut < head.length() && Character.isLetterOrDigit(head.charAt(cut))) {
				cut++;
			}
			Tag tag = new Tag(head.substring(0, cut));
			for (Matcher m = ATTRIBUTE.matcher(head.substring(cut)); m.find(); ) {
				tag.attrs.put(m.group(1), m.group(2));
			}
			list.add(tag);
			i = end + 1;
			if (!empty) {
				String close = "</" + tag.name + ">";
				int stop = text.indexOf(close, i);
				if (stop < 0 || stop + close.length() > to) {
					return false;
				}
				if (stop == i || text.charAt(i) != '<' || !read(text, i, stop, tag.kids)) {
					tag.kids.clear();
					tag.text = text.substring(i, stop);
				}
				i = stop + close.length();
			}
		}
		return true;
	}

	private static boolean isLetter(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
	}

	/** The root element of a WBXML document with literal names only (HOST.md 1.4). */
	static Tag readWbxml(byte[] data) {
		int[] at = {1};
		if (number(data, at) == 0) {
			number(data, at);
		}
		number(data, at);
		int length = number(data, at);
		int table = at[0];
		at[0] += length;
		Tag root = new Tag("");
		readContent(data, at, table, root);
		return root.kids.isEmpty() ? null : root.kids.get(0);
	}

	private static void readContent(byte[] data, int[] at, int table, Tag parent) {
		while (at[0] < data.length) {
			int token = data[at[0]++] & 0xFF;
			if (token == 0x01) {
				return;
			} else if (token == 0x03 || token == 0x83) {
				parent.text = value(data, at, table, token);
			} else if ((token & 0x3F) == 0x04) {
				Tag tag = new Tag(string(data, table + number(data, at)));
				parent.kids.add(tag);
				if ((token & 0x80) != 0) {
					while ((data[at[0]++] & 0xFF) == 0x04) {
						String name = string(data, table + number(data, at));
						StringBuilder value = new StringBuilder();
						while ((data[at[0]] & 0x7F) == 0x03) {
							value.append(value(data, at, table, data[at[0]++] & 0xFF));
						}
						tag.attrs.put(name, value.toString());
					}
				}
				if ((token & 0x40) != 0) {
					readContent(data, at, table, tag);
				}
			} else {
				throw new IllegalArgumentException("WBXML token " + token);
			}
		}
	}

	private static String value(byte[] data, int[] at, int table, int token) {
		if (token == 0x83) {
			return string(data, table + number(data, at));
		}
		String text = string(data, at[0]);
		while (data[at[0]++] != 0) {
		}
		return text;
	}

	private static String string(byte[] data, int from) {
		int end = from;
		while (data[end] != 0) {
			end++;
		}
		return new String(data, from, end - from, GameServer.CP1252);
	}

	private static int number(byte[] data, int[] at) {
		int value = 0;
		int b;
		do {
			b = data[at[0]++] & 0xFF;
			value = value << 7 | b & 0x7F;
		} while ((b & 0x80) != 0);
		return value;
	}
}
