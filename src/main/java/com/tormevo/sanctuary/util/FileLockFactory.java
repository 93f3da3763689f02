package com.tormevo.sanctuary.util;

import java.io.File;

/**
 * Creates the cross-process lock that guards a file.
 */
public class FileLockFactory {

	public static final String LOCK_EXTENSION = ".lck"; //$NON-NLS-1$

	private FileLockFactory() {
	}

	/**
	 * Gives a handle on the lock file beside the file, named file + ".lck". Nothing is locked yet.
	 */
	public static FileLockHandle create(File file) {
		// "store.dat" gives "store.dat.lck"; the handle then resolves that to a canonical path.
		return new FileLockHandle(new File(file.getPath() + LOCK_EXTENSION));
	}
}
