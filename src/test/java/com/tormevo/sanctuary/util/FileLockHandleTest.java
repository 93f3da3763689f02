/*
 * Checks FileLockHandle objects from FileLockFactory against one file. Two handles in this process
 * see each other's lock through the ".lck" file beside it. A second JVM running FileMutexTest is
 * kept out, and is shown as owner by its pid while it holds the lock. acquire() gives 1 when the
 * lock is gained, 0 when it is held elsewhere and -1 when the lock file cannot be made.
 */
package com.tormevo.sanctuary.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.tormevo.sanctuary.util.filemutex.FileMutexTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileLockHandleTest {

	@TempDir
	Path dir;

	@Test
	void lockHeldByOneHandleIsSeenByAnotherUntilUnlocked() {
		File file = dir.resolve("store").toFile();
		FileLockHandle first = FileLockFactory.create(file);
		FileLockHandle second = FileLockFactory.create(file);

		first.lock();
		assertTrue(first.isLocked());
		assertTrue(new File(file.getPath() + ".lck").isFile());
		assertTrue(second.isLockedByOther());
		assertFalse(first.isLockedByOther());
		// When another handle holds the lock, acquire() returns 0 instead of throwing, and second
		// stays unlocked.
		assertEquals(0, second.acquire());
		assertFalse(second.isLocked());
		// same process: the owner text names this process
		assertTrue(first.getOwner().endsWith("pid " + ProcessHandle.current().pid()));
		// isOwnedByMe is true for second as well, because the owner text names this process rather
		// than a particular handle.
		assertTrue(second.isOwnedByMe());

		first.unlock();
		assertFalse(first.isLocked());
		assertFalse(second.isLockedByOther());
		// After first unlocks, second gains the lock (1), and first now sees it as held by
		// another.
		assertEquals(1, second.acquire());
		assertTrue(first.isLockedByOther());
		second.release();
	}

	@Test
	void anotherProcessIsKeptOutAndSeenAsOtherOwner() throws Exception {
		File file = dir.resolve("my.lock").toFile();
		FileLockHandle mine = FileLockFactory.create(file);
		mine.lock();
		assertTrue(mine.isLocked());
		// The child JVM prints a "locked = " line saying whether it got the lock; false shows that
		// mine kept it out.
		assertEquals("locked = false", runFileMutexTest(file, 0));
		mine.unlock();

		// while the other process sleeps holding the lock, it is locked by another owner; unlock()
		// cleared the owner text, so the other one's text shows that it holds the lock
		Process other = startFileMutexTest(file, 3000);
		// Polls for up to 10 s until the child has taken the lock and written its owner text; the
		// child keeps it for 3000 ms.
		long end = System.currentTimeMillis() + 10000;
		while (mine.getOwner() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(mine.isLockedByOther());
		assertFalse(mine.isOwnedByMe());
		assertTrue(mine.getOwner().endsWith("pid " + other.pid()));
		// While the child sleeps, acquire gives 0; once the child has exited, within 20 s, the
		// lock is free and acquire gives 1.
		assertEquals(0, mine.acquire());
		assertTrue(other.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, mine.acquire());
		mine.release();
	}

	@Test
	void unusableLockFileGivesMinusOne() {
		// The "missing" directory does not exist, so the lock file cannot be created: acquire
		// gives -1, and lock() with strong locking leaves the handle unlocked without throwing.
		FileLockHandle handle = FileLockFactory.create(dir.resolve("missing/store").toFile());
		assertEquals(-1, handle.acquire());
		handle.setStrongLocking(true);
		handle.lock();
		assertFalse(handle.isLocked());
	}

	private static Process startFileMutexTest(File file, long sleep) throws Exception {
		// Starts the child with the same JVM that runs the tests.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// the program needs only its own classes, which sit where the lock classes are
		String classes = new File(FileMutexTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.getPath();
		return new ProcessBuilder(java, "-cp", classes, FileMutexTest.class.getName(), file.getPath(), String.valueOf(sleep))
				.redirectErrorStream(true).start();
	}

	private static String runFileMutexTest(File file, long sleep) throws Exception {
		Process p = startFileMutexTest(file, sleep);
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		// Returns the first "locked = " line, or the whole output if there is none, so a failed
		// assertion shows what the child printed.
		for (String line : out.split("\\R")) {
			if (line.startsWith("locked = ")) {
				return line;
			}
		}
		return out;
	}
}
