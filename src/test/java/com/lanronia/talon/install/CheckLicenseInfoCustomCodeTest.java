/*
 * Runs the install of CheckLicenseInfoCustomCode twice on a temporary installer layout, first with
 * the OS property set to Linux and then to Windows 10. The Linux run must leave $IS_XE$ unset. The
 * Windows run must unpack the library, set $LICENSE_INFO$ to message 5 and set $IS_XE$ to false.
 */
package com.lanronia.talon.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tormevo.sanctuary.locator.service.DirectoryLocatorService;
import com.zerog.ia.api.pub.InstallerProxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckLicenseInfoCustomCodeTest {

	@Test
	void publishesLicenseInfoOnWindowsOnly(@TempDir Path tmp) throws Exception {
		Path data = Files.createDirectories(tmp.resolve("InstallerData"));
		// Execute.zip under InstallerData holds one two-byte entry, so a size of 2 later shows
		// that this entry was extracted beside the archive.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(data.resolve("Execute.zip")))) {
			zip.putNextEntry(new ZipEntry("sanctlocatorlib.dll"));
			zip.write(new byte[] { 'M', 'Z' });
		}
		InstallerProxy ip = new InstallerProxy(null);
		ip.setVariable("$PRODUCT_ID$", "1");
		ip.setVariable("$prop.user.dir$", tmp.resolve("work").toString());
		// the JVM picks its preferences store by os.name: let it do so while that is the real one
		Preferences.userRoot();
		// Kept so the finally block can restore the property after both runs.
		String os = System.getProperty(CheckLicenseInfoCustomCode.OS_PARAM);
		try {
			System.setProperty(CheckLicenseInfoCustomCode.OS_PARAM, "Linux");
			new CheckLicenseInfoCustomCode().install(ip);
			assertNull(ip.getVariable("$IS_XE$"));

			System.setProperty(CheckLicenseInfoCustomCode.OS_PARAM, "Windows 10");
			// no native library here: the license store goes under the default given first
			DirectoryLocatorService.getDirectoryLocatorService(null).getCommonApplicationsDirectory(tmp.toString());
			new CheckLicenseInfoCustomCode().install(ip);
		} finally {
			System.setProperty(CheckLicenseInfoCustomCode.OS_PARAM, os);
		}
		assertTrue(Files.size(data.resolve("sanctlocatorlib.dll")) == 2);
		assertEquals(Messages.getString("CheckLicenseInfoCustomCode.5"), ip.getVariable("$LICENSE_INFO$"));
		assertEquals(Boolean.FALSE, ip.getVariable("$IS_XE$"));
	}
}
