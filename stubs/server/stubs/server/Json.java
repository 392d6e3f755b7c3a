// Stand-in for the app's servers, which can't be had here: the little JSON the local server reads
// and writes. Objects are LinkedHashMaps, arrays Lists, numbers Long or Double.
package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Parses a JSON text; IllegalArgumentException when it is not JSON. */
	static Object parse(String text) {
		Json p = new Json(text == null ? "" : text);
		Object value = p.value();
		if (p.skip() != p.s.length()) {
			throw p.error();
		}
		return value;
	}

	/** The text parsed as an object, or an empty map when it is no JSON object. */
	static Map<String, Object> object(String text) {
		try {
			return obj(parse(text));
		} catch (IllegalArgumentException e) {
			return Collections.emptyMap();
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> obj(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Object o) {
		return o instanceof List ? (List<Object>) o : Collections.emptyList();
	}

	static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return v == null ? null : v instanceof Double ? write(v) : v.toString();
	}

	/** A number (or numeric text) of the object, else def. */
	static double num(Map<String, Object> m, String key, double def) {
		Object v = m.get(key);
		return v instanceof Number n ? n.doubleValue() : v instanceof String t ? LocalServer.dbl(t, def) : def;
	}

	/** A map from alternating keys and values. */
	static Map<String, Object> of(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k + 1 < kv.length; k += 2) {
			m.put((String) kv[k], kv[k + 1]);
		}
		return m;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v instanceof Map<?, ?> m) {
			sb.append('{');
			m.forEach((key, value) -> {
				sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ",");
				quote(sb, String.valueOf(key));
				write(sb.append(':'), value);
			});
			sb.append('}');
		} else if (v instanceof Iterable<?> list) {
			sb.append('[');
			for (Object o : list) {
				write(sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ","), o);
			}
			sb.append(']');
		} else if (v instanceof Double d) {
			sb.append(d.isNaN() || d.isInfinite() ? "null" : d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString(d.longValue()) : d.toString());
		} else if (v == null || v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String t) {
		sb.append('"');
		for (char c : t.toCharArray()) {
			switch (c) {
				case '"', '\\' -> sb.append('\\').append(c);
				case '\n' -> sb.append("\\n");
				case '\r' -> sb.append("\\r");
				case '\t' -> sb.append("\\t");
				default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
		}
		sb.append('"');
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + i);
	}

	/** Skips white space; returns the new position. */
	private int skip() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	private boolean take(char c) {
		if (skip() < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private Object value() {
		if (skip() >= s.length()) {
			throw error();
		}
		char c = s.charAt(i);
		if (c == '{' || c == '[') {
			i++;
			boolean object = c == '{';
			Map<String, Object> m = new LinkedHashMap<>();
			List<Object> list = new ArrayList<>();
			if (!take(object ? '}' : ']')) {
				do {
					if (object) {
						if (skip() >= s.length() || s.charAt(i) != '"') {
							throw error();
						}
						String key = string();
						if (!take(':')) {
							throw error();
						}
						m.put(key, value());
					} else {
						list.add(value());
					}
				} while (take(','));
				if (!take(object ? '}' : ']')) {
					throw error();
				}
			}
			return object ? m : list;
		}
		if (c == '"') {
			return string();
		}
		for (String word : new String[]{"true", "false", "null"}) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		// Numbers are read more loosely than JSON allows: the scan takes any run of sign, digit,
		// dot and exponent characters, so "+1", ".5" and "1." parse as Double and "01" as Long 1,
		// where JSON rejects them.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String n = s.substring(start, i);
		try {
			return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
		} catch (NumberFormatException e) {
			throw error();
		}
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		for (i++; i < s.length(); ) {
			char c = s.charAt(i++);
			if (c == '"') {
				return sb.toString();
			}
			// A raw control character inside a string is kept as it stands, where JSON requires it
			// to be escaped.
			if (c != '\\' || i >= s.length()) {
				sb.append(c);
				continue;
			}
			char e = s.charAt(i++);
			switch (e) {
				case 'n' -> sb.append('\n');
				case 'r' -> sb.append('\r');
				case 't' -> sb.append('\t');
				case 'b' -> sb.append('\b');
				case 'f' -> sb.append('\f');
				case 'u' -> {
					try {
						sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					} catch (RuntimeException ex) {
						throw error();
					}
					i += 4;
				}
				// An escape other than n, r, t, b, f or u gives the character after the backslash,
				// so \x reads as x, where JSON rejects it.
				default -> sb.append(e);
			}
		}
		throw error();
	}
}
