// Stand-in for the Titanium SDK (org.appcelerator.kroll.KrollDict): the JS object as a Java map, with the
// typed getters the project calls. Numbers from JS may arrive as any Number or as text.
package org.appcelerator.kroll;

import java.util.HashMap;
import java.util.Map;

public class KrollDict extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public KrollDict() {
	}

	public KrollDict(Map<? extends String, ? extends Object> map) {
		super(map);
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/** A missing key throws NullPointerException; a value that is no number throws NumberFormatException. */
	public Integer getInt(String key) {
		Object value = get(key);
		return value instanceof String ? Integer.valueOf((String) value) : ((Number) value).intValue();
	}

	/** A missing or non-boolean value throws IllegalArgumentException. */
	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			return Boolean.parseBoolean((String) value);
		}
		throw new IllegalArgumentException("Unable to convert " + value + " to boolean");
	}

	/** A nested JS object, or null when the key holds none. */
	@SuppressWarnings("unchecked")
	public KrollDict getKrollDict(String key) {
		Object value = get(key);
		if (value instanceof KrollDict) {
			return (KrollDict) value;
		}
		return value instanceof Map ? new KrollDict((Map<String, Object>) value) : null;
	}
}
