/*
 * Checks the manager's store on disk. A manager from SanctStandardLoader writes a store under info
 * in which the serial does not appear as plain text. A second manager on the same folders reads
 * back the registration key and the unregistered serial. When the store file is overwritten, the
 * next load renames it with a .corrupted suffix and still recovers the key and the serial.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.jupiter.api.Assertions.*;

import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SanctStandardLoader;
import com.tormevo.sanctuary.c8.SerialNumber;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseStoreTest {

	static final String SERIAL = "1234-567890-ABCDEF-0001";

	@TempDir
	File dir;

	@Test
	void storeIsWrittenEncryptedAndReadBack() throws Exception {
		SanctLicenseManager m = SanctStandardLoader.newLicenseManagerInstance();
		assertNotNull(m);
		File[] f = Fixtures.folders(dir);
		m.init(f[0], f[1], f[2], f[3], 1, 1234);
		m.load();
		int key = m.getRegistrationKey();
		assertTrue(key > 0);
		assertTrue(m.infoFileExists());
		m.putSerial(SERIAL);
		m.synch();
		// storeFile returns the single file in info that starts with ".cg_" and has no later dot.
		// Reading its bytes as ISO-8859-1 maps each byte to one char for the search.
		byte[] stored = Files.readAllBytes(Fixtures.storeFile(dir).toPath());
		assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains(SERIAL));

		SlipManager again = Fixtures.open(dir, 1234);
		again.load();
		assertEquals(key, again.getRegistrationKey());
		assertEquals(Arrays.asList(SERIAL), serials(again.getUnregisteredSerialSet()));
	}

	@Test
	void damagedStoreIsSetAsideAndRestoredFromBackup() throws Exception {
		SlipManager m = Fixtures.open(dir, 1234);
		m.load();
		int key = m.getRegistrationKey();
		m.putSerial(SERIAL);
		m.synch();
		File store = Fixtures.storeFile(dir);
		Files.write(store.toPath(), "damaged".getBytes());

		SlipManager again = Fixtures.open(dir, 1234);
		again.load();
		assertTrue(new File(store.getPath() + ".corrupted").exists());
		assertEquals(key, again.getSessionId());
		assertEquals(Arrays.asList(SERIAL), serials(again.getUnregisteredSerialSet()));
	}

	/**
	 * Sorting the serial strings makes the comparison independent of the order in which the
	 * manager returns them.
	 */
	static java.util.List<String> serials(SerialNumber[] sns) {
		String[] s = new String[sns.length];
		for (int i = 0; i < s.length; i++) {
			s[i] = sns[i].getSerial();
		}
		Arrays.sort(s);
		return Arrays.asList(s);
	}
}
