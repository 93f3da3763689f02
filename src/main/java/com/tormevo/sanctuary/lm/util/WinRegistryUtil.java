package com.tormevo.sanctuary.lm.util;

import java.security.MessageDigest;
import java.util.prefs.Preferences;

/**
 * Backup copies of the license store in the user preferences (the registry on Windows). The node
 * is the hex text of the key bytes, the entry the SHA-1 hex of the name bytes; the bytes are used
 * as they are.
 */
public class WinRegistryUtil {

	private WinRegistryUtil() {
	}

	/**
	 * The value stored under key and name, or null when there is none or it cannot be read.
	 */
	public static byte[] readValue(byte[] key, byte[] name) {
		try {
			// A key of more than 40 bytes makes a node name longer than the 80 characters
			// Preferences allows. Preferences then throws, and the caller gets null or false.
			String node = toHex(key);
			Preferences root = Preferences.userRoot();
			// Checked first because node() would create the missing node just to read from it.
			if (!root.nodeExists(node)) {
				return null;
			}
			return root.node(node).getByteArray(entry(name), null);
		} catch (Exception | LinkageError e) {
			return null;
		}
	}

	/**
	 * Stores value under key and name; false when it cannot be stored.
	 */
	public static boolean storeValue(byte[] key, byte[] name, byte[] value) {
		try {
			Preferences node = Preferences.userRoot().node(toHex(key));
			node.putByteArray(entry(name), value);
			// Flushed so the value reaches the backing store now.
			node.flush();
			return true;
		} catch (Exception | LinkageError e) {
			return false;
		}
	}

	/**
	 * The 20 digest bytes give 40 hex digits, which fit the 80-character key limit whatever the
	 * length of name.
	 */
	private static String entry(byte[] name) throws Exception {
		return toHex(MessageDigest.getInstance("SHA-1").digest(name)); //$NON-NLS-1$
	}

	/**
	 * Two lowercase digits per byte, high nibble first: 0xAF gives "af". The mask drops the sign
	 * bits that >> brings in for negative bytes.
	 */
	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(bytes[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
