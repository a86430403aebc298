package com.sylavex.mpos.lib;

import org.appcelerator.kroll.KrollDict;

public class JSon {
	
	KrollDict json = new KrollDict();
	
	/**
	 * If value is not null adds a key/value property to json object
	 * @param key
	 * @param value
	 */
	public void add(String key, Object value) {
		// Null values are skipped rather than stored, so a key missing on the script side means
		// its value was null.
		if (value != null) {
			json.put(key, value);
		}
	}
	
	public void addInteger(String key, Integer value) {
		add(key, value);
	}
	
	public void addLong(String key, Long value) {
		add(key, value);
	}
	
	public void addBool(String key, Boolean value) {
		add(key, value);
	}
	
	public KrollDict get() {
		return json;
	}
}
