package com.lanronia.talon.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.tormevo.sanctuary.locator.service.DirectoryLocatorService;
import com.zerog.ia.api.pub.InstallerProxy;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckLicenseInfoCustomCodeTest {

	@Test
	void publishesLicenseInfoOnWindowsOnly(@TempDir Path tmp) throws Exception {
		InstallerProxy ip = new InstallerProxy(null);
		ip.setVariable("$PRODUCT_ID$", "1");
		ip.setVariable("$prop.user.dir$", tmp.resolve("work").toString());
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
		assertEquals(Messages.getString("CheckLicenseInfoCustomCode.5"), ip.getVariable("$LICENSE_INFO$"));
		assertEquals(Boolean.FALSE, ip.getVariable("$IS_XE$"));
	}
}
