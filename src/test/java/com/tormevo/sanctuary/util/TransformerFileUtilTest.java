/*
 * Checks that Transformer's parse helpers return a default (0 unless one is given) for null,
 * non-numeric or out-of-range text, and which words count as true. Also checks that FileUtil
 * copying overwrites a longer target and keeps the source's modification time only when asked.
 */
package com.tormevo.sanctuary.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformerFileUtilTest {

	@TempDir
	Path dir;

	@Test
	void parseGivesDefaultForNullOrBadText() {
		assertEquals(42, Transformer.parseInt(" 42 "));
		assertEquals(0, Transformer.parseInt(null));
		assertEquals(3, Transformer.parseInt("x1", 3));
		// 99999999999 is beyond int range, so the given default -1 comes back; "1.5" is not a
		// long, so parseLong gives 0.
		assertEquals(-1, Transformer.parseInt("99999999999", -1));
		assertEquals(0L, Transformer.parseLong("1.5"));
	}

	@Test
	void parseBoolAcceptsOnlyTheTrueWords() {
		for (String s : new String[] { "TRUE", "t", "Yes", "1" }) {
			assertTrue(Transformer.parseBool(s), s);
		}
		// "y" is false although "Yes" and the letter "t" are true.
		for (String s : new String[] { null, "no", "y" }) {
			assertFalse(Transformer.parseBool(s), s);
		}
	}

	@Test
	void copyReplacesTargetAndKeepsDateOnlyWhenAsked() throws Exception {
		File src = dir.resolve("src.slip").toFile();
		File dst = dir.resolve("dst.slip").toFile();
		Files.writeString(src.toPath(), "new");
		Files.writeString(dst.toPath(), "old and longer");
		// A fixed past time, so that a copy which does not keep it shows a different, current
		// time.
		long old = 1000000000000L;
		assertTrue(src.setLastModified(old));

		FileUtil.copy(src, dst, true);
		assertEquals("new", Files.readString(dst.toPath()));
		assertEquals(old, dst.lastModified());

		// copyFile without the flag does not keep the date, just like passing false.
		FileUtil.copyFile(src, dst);
		assertNotEquals(old, dst.lastModified());
		FileUtil.copyFile(src, dst, false);
		assertNotEquals(old, dst.lastModified());
	}
}
