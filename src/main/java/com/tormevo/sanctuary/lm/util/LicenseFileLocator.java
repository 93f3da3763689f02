/*
 * Works out where a license file sits on disk. A constructor settles the base directory, creating
 * it if it is missing. getLicenseFile then builds the file name and caches it: the name is a
 * prefix, "_", and either the fixed word "license" or a key derived from the base path. In
 * home-licensed mode the file goes in a home directory instead, with the ".cgb" prefix.
 * copyLicenseFile writes to that location only in that mode.
 */
package com.tormevo.sanctuary.lm.util;

import com.tormevo.sanctuary.util.FileUtil;

import java.io.File;
import java.io.IOException;

public class LicenseFileLocator {

	public static final int VERSION = 1;

	public static final String LICENSE_NAME = "License";

	public static final String LICENSE_DIR_NAME = "license";

	public static final String EXT_CGB = ".cgb";

	public static final String EXT_CG = ".cg";

	private static final String SEPARATOR = "_";

	private File baseDir;

	private File licenseFile;

	private boolean fixedName;

	private boolean homeLicensed;

	private File homeDir;

	private String pathKey;

	public LicenseFileLocator(File base, File parent, File homeDir, boolean homeLicensed,
			boolean fixedName) {
		this.fixedName = fixedName;
		this.homeLicensed = homeLicensed;
		this.homeDir = homeDir;
		initBaseDir(base, parent, fixedName);
	}

	public LicenseFileLocator(File base, File parent, boolean fixedName) {
		this.fixedName = fixedName;
		initBaseDir(base, parent, fixedName);
	}

	/**
	 * A null base falls back to the parent only when the name is fixed; otherwise it becomes
	 * ".brightline" under the user home. A missing directory is created, and it is passed to
	 * FileUtil.hideFile only if creation succeeded.
	 */
	private void initBaseDir(File base, File parent, boolean fixed) {
		if (base == null) {
			if (parent != null && fixed) {
				base = parent.getAbsoluteFile();
			} else {
				File userHome = getUserHome();
				base = new File(userHome, ".brightline");
			}
		}
		if (base != null && !base.exists()) {
			base.mkdirs();
			if (base.exists()) {
				FileUtil.hideFile(base);
			}
		}

		baseDir = base;
	}

	public File getBaseDir() {
		return baseDir;
	}

	/**
	 * Both branches cache their result in licenseFile, so the name is built once. Later changes to
	 * baseDir or homeDir are not reflected.
	 */
	public File getLicenseFile() {
		if (licenseFile != null) {
			return licenseFile;
		}
		if (homeLicensed) {
			return buildHomeLicenseFile();
		}
		StringBuffer buffer = new StringBuffer();
		String key = null;
		if (fixedName) {
			licenseFile = new File(baseDir, EXT_CG + SEPARATOR + "license");
		} else {
			key = getPathKey();
			buffer.append(EXT_CG).append(SEPARATOR).append(key);
			licenseFile = new File(baseDir, buffer.toString());
		}
		return licenseFile;
	}

	private File buildHomeLicenseFile() {
		String fileName = EXT_CGB + SEPARATOR + "license";
		if (!fixedName) {
			StringBuffer buffer = new StringBuffer();
			String key = getPathKey();
			if (key != null) {
				buffer.append(EXT_CGB).append(SEPARATOR).append(key);
				fileName = buffer.toString();
			}
		}

		// Without an explicit home directory, fixed-name mode reuses the base directory and other
		// modes use the user home.
		if (homeDir == null) {
			if (fixedName) {
				homeDir = baseDir.getAbsoluteFile();
			} else {
				homeDir = getUserHome();
			}
		}
		licenseFile = new File(homeDir, fileName);

		return licenseFile;
	}

	/**
	 * Does nothing unless home-licensed. The false flag is passed unchanged to FileUtil.copyFile.
	 */
	public synchronized void copyLicenseFile(File source) throws IOException {
		if (!homeLicensed) {
			return;
		}
		File target = getLicenseFile();
		if (target != null) {
			FileUtil.copyFile(source, target, false);
		}
	}

	private File getUserHome() {
		String property = System.getProperty("user.home");
		return new File(property);
	}

	private String getPathKey() {
		if (pathKey != null && !"".equals(pathKey)) {
			return pathKey;
		}

		// The key is the checksum digits followed by the path-length digits. For example, the path
		// "/ab" gives 47+97+98=242 and length 3, so the key is "2423".
		int checksum = pathChecksum(baseDir);

		pathKey = new StringBuffer().append(checksum).append(baseDir.getAbsolutePath().length())
				.toString();

		return pathKey;
	}

	// Sum of the characters of the lower-cased absolute path
	private static int pathChecksum(File file) {
		int sum = 0;
		if (file != null) {
			String path = file.getAbsolutePath().toLowerCase();
			if (path != null && path.length() > 0) {
				char cc;
				for (int i = 0; i < path.length(); i++) {
					cc = path.charAt(i);
					sum += Math.abs(cc);
				}
			}
		}

		return Math.abs(sum);
	}
}
