/*
 * Tests floating licenses of enterprise products, each described by custom attributes. styp 1
 * takes the FlexLM path and styp 0 the ELC one; sip/sprt give the primary address and bsip/bsprt
 * the backup. Each test opens a manager for host product 300 and starts an ElcServerStub on a free
 * port, which is stopped after the test. Dead ports come from binding and releasing a socket, so
 * connections to them fail. The tests cover refusal messages and codes from createLicense and
 * createManualLicense, relaying events to a handler, updateDeployment with a borrower, and saving
 * and reloading a borrower.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.jupiter.api.Assertions.*;

import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.stub.ElcServerStub;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Floating licenses of enterprise products (handed to addProductInfo, behind the licence check)
 * against the FlexLM and ELC license server stand-ins, which refuse every request.
 */
class NetworkedLicenseTest {

	@TempDir
	File dir;

	SlipManager m;

	ElcServerStub elc;

	/**
	 * The sku for the next product. Each add uses it and then increments it, so products get skus
	 * 1, 2, 3 and random keys r1, r2, r3.
	 */
	int sku = 1;

	@BeforeEach
	void open() throws Exception {
		m = Fixtures.open(dir, 300);
		elc = ElcServerStub.start(0);
	}

	@AfterEach
	void close() {
		elc.stop();
	}

	Product add(String... custom) throws Exception {
		return add(m, custom);
	}

	/**
	 * Builds a product of id 300 from seven fixed attributes, including term type 7, plus the
	 * given custom ones prefixed "c.". It adds the product and returns the one the manager now
	 * holds for that sku.
	 */
	Product add(SlipManager m, String... custom) throws Exception {
		String[] a = new String[custom.length + 7];
		String[] std = { "productid=300", "productsku=" + sku, "rndkey=r" + sku++, "product=Prod", "sku=Pro", "version=2.0",
				"termtype=7" };
		System.arraycopy(std, 0, a, 0, 7);
		for (int i = 0; i < custom.length; i++) {
			a[7 + i] = "c." + custom[i];
		}
		OrderedProductInfo pi = Fixtures.product(a);
		m.addProductInfo(pi);
		// sku was already incremented while the array was built, so sku - 1 is the sku just added.
		// For example, the first call uses 1 and leaves sku at 2.
		return m.getProductInfo(300, sku - 1);
	}

	/**
	 * The socket closes on return, which leaves a port that nothing listens on.
	 */
	static int deadPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void flexlmRefusalIsTheLicenseMessage() throws Exception {
		int port = deadPort();
		Product pi = add("styp=1", "sip=127.0.0.1", "sprt=" + port);
		SanctException e = assertThrows(SanctException.class, () -> m.createLicense(pi, null, true));
		assertEquals("The license server could not be reached.(127.0.0.1:" + port + ",-15,0)", e.getMessage());
		assertNull(pi.getLicense());
		// A manual license built for the same product reports the failure through checkout's
		// return value and getErrorCode, not through an exception.
		NetworkedLicense unreachable = m.createManualLicense(pi);
		assertEquals(4, unreachable.checkout());
		assertEquals(4, unreachable.getErrorCode());

		Set<String> texts = new HashSet<String>();
		// Each listed code must get its own message from the bundle. A set as large as the array
		// proves that no two codes share a text, and an unlisted code such as 99 gets the generic
		// sentence.
		int[] codes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 17, 18, 21 };
		for (int code : codes) {
			String text = m.getNetworkedErrorMsg(code);
			assertFalse(text.startsWith("!"), text);
			texts.add(text);
		}
		assertEquals(codes.length, texts.size());
		assertEquals("Networked license error 99.", m.getNetworkedErrorMsg(99));
	}

	@Test
	void flexlmRefusalDependsOnTheLicenseFile() throws Exception {
		File file = new File(dir, "license.dat");
		// The product reads the license file named by flex_filepath. A missing file gives 1, a
		// FEATURE line for another name gives 2, and a FEATURE named Prod_Pro (product "_" sku) at
		// version 2.0 gives 3, with all licenses in use.
		Product pi = add("styp=1", "flex_filepath=" + file);
		NetworkedLicense missing = m.createManualLicense(pi);
		assertEquals(1, missing.checkout());
		assertTrue(missing.getErrorMessage().startsWith("The license file could not be found.(-1,"));

		Files.write(file.toPath(), "SERVER here ANY\nFEATURE Other vendor 2.0\n".getBytes());
		NetworkedLicense unlisted = m.createManualLicense(pi);
		assertEquals(2, unlisted.checkout());
		assertEquals(2, unlisted.getErrorCode());

		Files.write(file.toPath(), "SERVER here ANY\nFEATURE Prod_Pro vendor 2.0\n".getBytes());
		NetworkedLicense listed = m.createManualLicense(pi);
		assertEquals(3, listed.checkout());
		assertEquals("All licenses of the feature are in use.(-4,2)", listed.getErrorMessage());
	}

	@Test
	void elcRefusalIsReadBackFromTheBackupServer() throws Exception {
		int dead = deadPort();
		// The primary port is dead and the backup is the ELC server. The refusal text names the
		// primary address, and the product's server status becomes 1.
		Product pi = add("styp=0", "sip=127.0.0.1", "sprt=" + dead, "bsip=127.0.0.1", "bsprt=" + elc.getPort());
		SanctException e = assertThrows(SanctException.class, () -> m.createLicense(pi, null, true));
		// The refusal names the feature, its version and user@host for this machine.
		String user = System.getProperty("user.name");
		assertTrue(e.getMessage().startsWith("No license of feature Prod_Pro 2.0 for " + user + "@" + m.getHostName()), e.getMessage());
		assertTrue(e.getMessage().endsWith("(127.0.0.1:" + dead + ",2)"), e.getMessage());
		assertEquals(1, pi.getLserverStatus());
		assertNull(pi.getLicense());

		// both addresses fail: the backup's failure is told apart
		assertEquals(18, m.createManualLicense(add("styp=0", "sip=127.0.0.1", "sprt=" + dead, "bsip=127.0.0.1", "bsprt=" + dead)).checkout());
		// An unresolvable backup host gives 17, while an unreachable backup port gives 18. A dead
		// primary with no backup gives 4, and no address at all gives 1.
		assertEquals(17, m.createManualLicense(add("styp=0", "sip=127.0.0.1", "sprt=" + dead, "bsip=no-such-host.invalid", "bsprt=1")).checkout());
		assertEquals(4, m.createManualLicense(add("styp=0", "sip=127.0.0.1", "sprt=" + dead)).checkout());
		assertEquals(1, m.createManualLicense(add("styp=0")).checkout());
	}

	@Test
	void createdLicenseRelaysItsEventsToTheHandler() throws Exception {
		Product pi = add("styp=0", "sip=127.0.0.1", "sprt=" + elc.getPort());
		List<Object> seen = new ArrayList<Object>();
		// With false as the last argument the call returns a license, stored on the product, even
		// though the server refuses requests.
		NetworkedLicense license = m.createLicense(pi, (l, id, count) -> {
			seen.add(l);
			seen.add(id);
			seen.add(count);
		}, false);
		assertSame(license, pi.getLicense());
		// fireEvent passes the license itself, then the id, then the count to the handler.
		license.fireEvent(5, 1);
		assertEquals(List.of(license, 5, 1), seen);
		// A product with no server attributes gets no license.
		assertThrows(SanctException.class, () -> m.createLicense(add(), null, false));
	}

	@Test
	void updateDeploymentReturnsTheRefusalAndKeepsTheBorrower() throws Exception {
		OrderedProductInfo pi = (OrderedProductInfo) add("styp=0", "sip=127.0.0.1", "sprt=" + elc.getPort());
		// The borrower's issue time and duration are set so the test can show they are unchanged
		// after updateDeployment returns the server's refusal, 2.
		LicenseBorrower b = new LicenseBorrower(0, 1, 300, 1, null);
		b.setIssueTime(1234);
		b.setValidDuration(5000);
		pi.setBorrower(b);
		assertEquals(2, m.updateDeployment(pi, 42, "alice", "box"));
		assertEquals(1234, b.getIssueTime());
		assertEquals(5000, b.getValidDuration());
		// A product with no server address gives 21.
		assertEquals(21, m.updateDeployment(add(), 42, null, null));
	}

	/**
	 * The first product of a fresh manager of the same folders, with its saved borrower.
	 */
	OrderedProductInfo reopened() throws Exception {
		// Resetting sku gives the product of the new manager the same sku and random key as the
		// product whose borrower was saved.
		sku = 1;
		SlipManager fresh = Fixtures.open(dir, 300);
		OrderedProductInfo pi = (OrderedProductInfo) add(fresh, "styp=0");
		fresh.loadBorrower(pi);
		return pi;
	}

	@Test
	void savedBorrowerComesBackUnlessItWasEdited() throws Exception {
		OrderedProductInfo pi = (OrderedProductInfo) add("styp=0");
		m.loadBorrower(pi);
		LicenseBorrower b = pi.getBorrower();
		long now = System.currentTimeMillis();
		b.setIssueTime(now);
		b.setCheckSeed(now);
		b.setValidDuration(Fixtures.DAY);
		m.storeBorrower(pi);

		OrderedProductInfo back = reopened();
		assertEquals(now, back.getBorrower().getIssueTime());
		assertEquals(Fixtures.DAY, back.getBorrower().getValidDuration());
		assertTrue(back.getBorrowedMillisLeft() > 0);

		// The borrower is saved as a properties file named by its full id under info. Changing
		// valid there from one day to 30 days leaves the reloaded borrower with no time left, not
		// 30 days.
		File file = new File(dir, "info/" + b.getFullId() + ".properties");
		String text = new String(Files.readAllBytes(file.toPath()));
		Files.write(file.toPath(), text.replace("valid=" + Fixtures.DAY, "valid=" + 30 * Fixtures.DAY).getBytes());
		assertEquals(0, reopened().getBorrowedMillisLeft());
	}
}
