/*
 * Keeps registration values by name; every access locks the object, setting a name again replaces
 * its value, and an unknown name reads as null.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.Registrant;

import java.util.HashMap;
import java.util.Map;

/**
 * The registration details as named values.
 */
public class RegistrantImpl implements Registrant {

	private final Map<String, String> values = new HashMap<String, String>();

	public synchronized void setValue(String name, String value) {
		values.put(name, value);
	}

	public synchronized String getValue(String name) {
		return values.get(name);
	}

	public synchronized void clear() {
		values.clear();
	}
}
