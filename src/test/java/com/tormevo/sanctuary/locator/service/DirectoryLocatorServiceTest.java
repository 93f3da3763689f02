package com.tormevo.sanctuary.locator.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * The service is one per JVM, and each test class runs in a JVM of its own.
 */
class DirectoryLocatorServiceTest {

	@TempDir
	File tmp;

	@Test
	@DisabledOnOs(OS.WINDOWS)
	void licenseFoldersFollowTheLockTypeAndTheFirstDefault() {
		System.setProperty("user.home", new File(tmp, "home").getPath());
		DirectoryLocatorService service = DirectoryLocatorService.getDirectoryLocatorService(null);
		File defaultDir = new File(tmp, "default");
		assertEquals(new File(tmp, "home/Brightline/.licenses"), service.getLicenseDirectory(false, defaultDir));
		// no common application folder is known yet: the default license folder is used
		assertEquals(new File(tmp, "default/Harborview/.licenses"), service.getLicenseDirectory(true, defaultDir));

		String first = new File(tmp, "common").getPath();
		assertEquals(first, service.getCommonApplicationsDirectory(first));
		assertEquals(first, service.getCommonApplicationsDirectory(new File(tmp, "other").getPath()));
		File nodeLocked = service.getLicenseDirectory(true, defaultDir);
		assertEquals(new File(tmp, "common/Harborview/.licenses"), nodeLocked);
		assertTrue(nodeLocked.isDirectory());
	}
}
