package com.tormevo.sanctuary.c8;

/**
 * The registration details of the license owner, stored as named values.
 */
public interface Registrant {
	/**
	 * Values are stored and read back by name. clear removes them all.
	 */
	public void setValue(String name, String value);

	public String getValue(String name);

	public void clear();
}
