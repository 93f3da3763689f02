/*
 * Passes slips to SlipManager.importSlip and importAddOn in several forms: as files, as text and
 * wrapped between BEGIN and END lines. Each slip must be refused with a SanctException whose error
 * code tells the case apart. Every slip comes from slip() with the same fixed signature field.
 * Each test opens a new manager on its own temporary folder, and the tests also check that a
 * refused slip leaves no products, slips or imported files behind.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.jupiter.api.Assertions.*;

import com.tormevo.sanctuary.c8.SanctException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * No vendor key is here, so every slip must be refused with the code's own errors.
 */
class ImportTest {

	static final String SERIAL = "1234-567890-ABCDEF-0001";

	@TempDir
	File dir;

	SlipManager m;

	@BeforeEach
	void open() throws Exception {
		m = Fixtures.open(dir, 1234);
	}

	/**
	 * Builds the slip text: the protocol line, a Base64 signature of 256 zero bytes, the licensed
	 * serial, a package, one product p0 of id 1234, then any extra lines. It returns the text
	 * MIME-Base64 encoded, as a .slip file holds it.
	 */
	static String slip(String protocol, String... extra) {
		StringBuilder b = new StringBuilder("e.pt=" + protocol + "\ne.sign=" + Base64.getEncoder().encodeToString(new byte[256])
				+ "\nlicensed.serialno=" + SERIAL + "\ne.pkg=Pkg\np0.s.productid=1234\np0.s.productsku=1\np0.s.rndkey=r1\np0.s.serialno="
				+ SERIAL + "\n");
		for (String line : extra) {
			b.append(line).append('\n');
		}
		return Base64.getMimeEncoder().encodeToString(b.toString().getBytes(StandardCharsets.UTF_8));
	}

	File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		// ISO-8859-1 writes each char as one byte, so the Base64 text and the marker lines reach
		// the file unchanged.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/**
	 * Passes the thrown message as the failure text, so that a wrong code shows what was actually
	 * thrown.
	 */
	static void refused(int code, Executable call) {
		SanctException e = assertThrows(SanctException.class, call);
		assertEquals(code, e.getErrorCode(), e.getMessage());
		assertFalse(e.getMessage().startsWith("!"), e.getMessage());
	}

	@Test
	void unsignedSlipsAreRefusedInEveryForm() throws Exception {
		m.putSerial(SERIAL);
		File slipFile = write("a.slip", slip("10"));
		refused(7003, () -> m.importSlip(slipFile, false));
		assertEquals(0, m.getSerialSet().length);
		// Two slips between marker lines in one registration text are refused with the same code
		// as a single slip.
		String reg = "-----BEGIN-----\n" + slip("10") + "\n-----END-----\n-----BEGIN-----\n" + slip("10", "e.first=B")
				+ "\n-----END-----\n";
		refused(7003, () -> m.importSlip(write("reg1.txt", reg), false));
		// A String argument is read as slip text rather than as a file.
		refused(7003, () -> m.importSlip(slip("10"), false));
		// Protocol 6 and the two import.allowed values each give their own code: "No" in a file
		// and "false" in text lead to different codes.
		refused(7034, () -> m.importSlip(slip("6"), false));
		refused(7009, () -> m.importSlip(write("b.slip", slip("10", "import.allowed=No")), false));
		refused(7011, () -> m.importSlip(slip("10", "import.allowed=false"), false));
		assertEquals(0, m.getProductInfoSet().length);
		assertEquals(0, m.getSlipSet().length);
		assertFalse(new File(m.getSlipImportDir(), "a.slip").exists());
	}

	@Test
	void unreadableAndMissingFiles() throws Exception {
		// Five cases each get their own code: a missing file, a file that is not a slip, a
		// registration text with no markers, a slip under a .lic name, and "%%%", whose characters
		// are not in the Base64 alphabet.
		refused(7001, () -> m.importSlip(new File(dir, "missing.slip"), false));
		refused(7005, () -> m.importSlip(write("c.slip", "not a slip"), false));
		refused(7005, () -> m.importSlip(write("reg2.txt", "no slip here\n"), false));
		refused(7005, () -> m.importSlip(write("d.lic", slip("10")), false));
		refused(7002, () -> m.importSlip("%%%", false));
	}

	@Test
	void addOnsAreRefused() throws Exception {
		String addOn = slip("10", "p0.c.addon=1");
		refused(7003, () -> m.importAddOn(write("e.slip", addOn)));
		assertNull(m.getAddOnProductInfo(SERIAL));
		// A slip left in the import folder is not imported when add-ons are listed. Its refusal
		// shows up instead as a warning under 2 that mentions the signature.
		write("import/f.slip", addOn);
		assertEquals(0, m.getAddOnProductInfoSet(1234, 2, true).length);
		assertTrue(m.getWarnings(2).get(0).toString().contains("signature"));
		// A missing file makes importAddOn return false rather than throw.
		assertFalse(m.importAddOn(new File(dir, "missing.slip")));
	}

	@Test
	void loadReportsSlipsInTheFoldersAsWarnings() throws Exception {
		// load scans the folders, so a slip found in import is refused there and reported as one
		// warning under 1 instead of being thrown.
		write("import/reg3.txt", "-----BEGIN-----\n" + slip("10") + "\n-----END-----\n");
		m.load();
		assertEquals(1, m.getWarnings(1).size());
		assertEquals(0, m.getProductInfoSet().length);
	}
}
