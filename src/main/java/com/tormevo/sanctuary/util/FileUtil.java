package com.tormevo.sanctuary.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the license store: copies that replace their target, and hiding a folder.
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * Copies src over dst; keepDate gives dst the modification time of src.
	 */
	public static void copy(File src, File dst, boolean keepDate) throws IOException {
		copyFile(src, dst, keepDate);
	}

	public static void copyFile(File src, File dst) throws IOException {
		copyFile(src, dst, false);
	}

	public static void copyFile(File src, File dst, boolean keepDate) throws IOException {
		// REPLACE_EXISTING overwrites dst; without it an existing dst throws
		// FileAlreadyExistsException. The copy is not atomic.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (keepDate) {
			// The result of setLastModified is not checked, so a failure leaves the copy with its
			// own time.
			dst.setLastModified(src.lastModified());
		}
	}

	/**
	 * Sets the DOS hidden attribute where the file system has one; elsewhere does nothing.
	 */
	public static void hideFile(File file) {
		try {
			Path path = file.toPath();
			// A file store can report a dos view off Windows as well; the os.name check leaves
			// those stores untouched.
			if (Files.getFileStore(path).supportsFileAttributeView("dos") //$NON-NLS-1$
					&& System.getProperty("os.name", "").startsWith("Windows")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				Files.setAttribute(path, "dos:hidden", Boolean.TRUE); //$NON-NLS-1$
			}
		} catch (IOException | RuntimeException e) {
			// hiding is optional
		}
	}
}
