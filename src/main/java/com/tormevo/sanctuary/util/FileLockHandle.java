package com.tormevo.sanctuary.util;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * An operating system lock on a lock file, which holds the owner text (user, host, process id) of
 * the holder. Weak locking (the default) tries once; strong locking waits for the lock.
 * <p>
 * Closing any channel on a file drops every lock that the process holds on it, so a channel stays
 * open only while a handle holds the lock, and the others are opened and closed only while this
 * process holds none on that file. The lock covers one byte far past the owner text so that other
 * processes can still read that text.
 */
public class FileLockHandle {

	/**
	 * 2^40 = 1 099 511 627 776, a byte offset no lock file reaches. Locking a region past the end
	 * does not grow the file.
	 */
	private static final long LOCK_POSITION = 1L << 40;

	private static final long WAIT_MILLIS = 100;

	/** The locks held in this process, by lock file. */
	private static final Map<File, FileLock> HELD = new HashMap<File, FileLock>();

	private static String myOwner;

	private final File lockFile;

	private boolean strongLocking;

	private FileLock lock;

	FileLockHandle(File lockFile) {
		File file;
		try {
			// Canonical so that two spellings of one path map to the same HELD entry; the absolute
			// path is used when that fails.
			file = lockFile.getCanonicalFile();
		} catch (IOException e) {
			file = lockFile.getAbsoluteFile();
		}
		this.lockFile = file;
	}

	public void setStrongLocking(boolean strong) {
		this.strongLocking = strong;
	}

	/**
	 * Takes the lock: waits for it with strong locking, else tries once. See isLocked().
	 */
	public void lock() {
		try {
			doLock();
		} catch (IOException e) {
			// the lock file cannot be used: isLocked() stays false
		}
	}

	/**
	 * Takes the lock like lock(): 1 when held, 0 when another holder has it, -1 when the lock file
	 * cannot be used.
	 */
	public int acquire() {
		try {
			doLock();
			// Also 0 when a strong wait is interrupted.
			return isLocked() ? 1 : 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public boolean isLocked() {
		synchronized (HELD) {
			// isValid turns false once the channel is closed.
			return lock != null && lock.isValid();
		}
	}

	/**
	 * Clears the owner text and gives the lock up. Does nothing when the lock is not held.
	 */
	public void unlock() {
		synchronized (HELD) {
			if (lock == null) {
				return;
			}
			// Taken out of HELD and off this handle first, so the lock counts as given up even if
			// truncate fails.
			FileChannel channel = lock.channel();
			HELD.remove(lockFile);
			lock = null;
			try {
				// Cleared before the close that drops the lock, so getOwner gives null once the
				// lock is free.
				channel.truncate(0);
			} catch (IOException e) {
				// the owner text stays
			} finally {
				close(channel);
			}
		}
	}

	public void release() {
		unlock();
	}

	/**
	 * True when another holder (another process, or another handle of this one) has the lock.
	 */
	public boolean isLockedByOther() {
		synchronized (HELD) {
			if (lock != null) {
				return false;
			}
			// Another handle of this process holds the lock. The answer comes from HELD, because
			// opening and closing a channel here would drop that lock.
			if (HELD.containsKey(lockFile)) {
				return true;
			}
			FileChannel channel = null;
			try {
				channel = open(lockFile);
				// The probe lock goes away with the channel in finally. A lock file that cannot be
				// opened counts as not locked.
				FileLock probe = channel.tryLock(LOCK_POSITION, 1, false);
				return probe == null;
			} catch (IOException e) {
				return false;
			} finally {
				close(channel);
			}
		}
	}

	/**
	 * True when the lock file names this process (user, host and process id) as its owner.
	 */
	public boolean isOwnedByMe() {
		// Also true while another handle of this process holds the lock, since every handle writes
		// the same owner text.
		return isLocked() || getMyOwner().equals(getOwner());
	}

	/**
	 * The owner text written by the holder of the lock, or null when there is none.
	 */
	public String getOwner() {
		synchronized (HELD) {
			// The holder's channel is reused and left open, because closing it would drop the
			// lock.
			FileLock held = HELD.get(lockFile);
			FileChannel channel = null;
			try {
				channel = held != null ? held.channel() : open(lockFile);
				// Reads at most 4096 bytes; an empty file gives null.
				ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(channel.size(), 4096));
				// Positional reads leave the channel position alone. Because the buffer starts at
				// 0, its position is also the file offset.
				while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) > 0) {
					// read on
				}
				String owner = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8).trim();
				return owner.length() > 0 ? owner : null;
			} catch (IOException e) {
				return null;
			} finally {
				if (held == null) {
					close(channel);
				}
			}
		}
	}

	public String toString() {
		return "FileLockHandle[" + lockFile + ", locked=" + isLocked() + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Strong locking polls every 100 ms with no time limit. An interrupt stops the wait, keeps the
	 * interrupt flag and leaves the lock not held; an IOException ends the wait too.
	 */
	private void doLock() throws IOException {
		byte[] owner = getMyOwner().getBytes(StandardCharsets.UTF_8);
		while (!tryLock(owner) && strongLocking) {
			try {
				Thread.sleep(WAIT_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private boolean tryLock(byte[] owner) throws IOException {
		synchronized (HELD) {
			// This handle already holds the lock, so calling lock() again changes nothing.
			if (lock != null) {
				return true;
			}
			// Another handle here holds the lock. No channel is opened, for the reason given in
			// isLockedByOther.
			if (HELD.containsKey(lockFile)) {
				return false;
			}
			FileChannel channel = open(lockFile);
			try {
				FileLock taken = channel.tryLock(LOCK_POSITION, 1, false);
				if (taken == null) {
					// Another process holds the lock. Closing is harmless because this process
					// holds no lock on the file.
					close(channel);
					return false;
				}
				// Truncated first so that a longer earlier owner text leaves no tail.
				channel.truncate(0);
				channel.write(ByteBuffer.wrap(owner), 0);
				// The channel stays open for as long as the lock is held; unlock closes it.
				lock = taken;
				HELD.put(lockFile, taken);
				return true;
			} catch (IOException e) {
				// Closing also releases a lock taken before the failure.
				close(channel);
				throw e;
			}
		}
	}

	private static FileChannel open(File lockFile) throws IOException {
		// WRITE is needed for an exclusive lock, READ for getOwner, and CREATE lets the first
		// locker make the file.
		return FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ,
				StandardOpenOption.WRITE);
	}

	private static void close(FileChannel channel) {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}

	/**
	 * Computed once per process, in the form "user@host, pid 1234".
	 */
	private static synchronized String getMyOwner() {
		if (myOwner == null) {
			String host;
			try {
				// UnknownHostException is an IOException; the host is then "localhost".
				host = InetAddress.getLocalHost().getHostName();
			} catch (IOException e) {
				host = "localhost"; //$NON-NLS-1$
			}
			myOwner = System.getProperty("user.name") + '@' + host + ", pid " //$NON-NLS-1$ //$NON-NLS-2$
					+ ProcessHandle.current().pid();
		}
		return myOwner;
	}
}
