package com.tormevo.sanctuary.lm.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HexFormat;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class WinRegistryUtilTest {

	@Test
	void storedValueIsReadBackUnderItsKeyAndNameOnly() throws Exception {
		byte[] key = { 21, -111, 0, (byte) System.nanoTime(), (byte) (System.nanoTime() >> 8), 99 };
		byte[] otherKey = { 22, -111, 0, 1 };
		byte[] name = "/tmp/info/.cg_license".getBytes();
		byte[] value = { 0, 1, -2, 127, -128, 42 };
		try {
			assertNull(WinRegistryUtil.readValue(key, name));
			assertTrue(WinRegistryUtil.storeValue(key, name, value));
			assertArrayEquals(value, WinRegistryUtil.readValue(key, name));
			assertNull(WinRegistryUtil.readValue(key, "/tmp/other".getBytes()));
			assertNull(WinRegistryUtil.readValue(otherKey, name));

			byte[] tooLarge = new byte[20000];
			assertFalse(WinRegistryUtil.storeValue(key, name, tooLarge));
			assertArrayEquals(value, WinRegistryUtil.readValue(key, name));
		} finally {
			Preferences.userRoot().node(HexFormat.of().formatHex(key)).removeNode();
		}
	}
}
