/*
 * Drives silent eSlip renewal against a registration service on the loopback address. Before all
 * tests a free port is chosen and set as the sanctuary.server property, and the old value is put
 * back after them. The tests run in a fixed order. The first calls ESlipRenewalClient.renew while
 * nothing listens on that port. The second starts RegistrationServiceStub on the same port and
 * lets SlipManager's silent activation schedule renewal checks, whose responses are collected in a
 * queue. A third test round-trips a renewal profile through its serialization string.
 */
package com.tormevo.sanctuary.lm.mgr;

import static org.junit.jupiter.api.Assertions.*;

import com.tormevo.sanctuary.c8.IESlipRenewalClient;
import com.tormevo.sanctuary.c8.IESlipRenewalProfile;
import com.tormevo.sanctuary.c8.IESlipRenewalResponse;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.stub.RegistrationServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The silent eSlip renewal: SlipManager.configSilentActivation, RenewalManager, ESlipRenewalClient
 * and the registration service stand-in on this machine. ESlipRenewalClient reads sanctuary.server
 * once, so the service is down for the first test and started on the same port for the chain.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ESlipRenewalTest {

	private static final String SERIAL_A = "1234-567890-ABCDEF-GH12";
	private static final String SERIAL_B = "1234-567890-ZYXWVU-TS98";
	private static int port;
	/**
	 * Holds the value sanctuary.server had before the tests, or null if it was unset, so that
	 * restoreServer can reset or clear it.
	 */
	private static String server;

	@TempDir
	Path dir;

	@BeforeAll
	static void pointAtThisMachine() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed at once so that
		// the service can bind the port later.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// setProperty returns the previous value, which is kept for restoreServer.
		server = System.setProperty("sanctuary.server", "127.0.0.1:" + port);
	}

	@AfterAll
	static void restoreServer() {
		if (server == null) {
			System.clearProperty("sanctuary.server");
		} else {
			System.setProperty("sanctuary.server", server);
		}
	}

	/**
	 * Builds an eSlip for productId with silent_activation set and the serial used as both serial
	 * number and random key. It hands the eSlip to addProductInfo so the manager holds it, then
	 * returns it.
	 */
	private static OrderedProductInfo eSlip(SlipManager mgr, int productId, String serial) throws SanctException {
		TreeMap std = new TreeMap();
		std.put("productid", Integer.toString(productId));
		std.put("productsku", "1");
		std.put("serialno", serial);
		std.put("rndkey", serial);
		std.put("silent_activation", "1");
		OrderedProductInfo pi = new OrderedProductInfo(std, new TreeMap());
		mgr.addProductInfo(pi);
		return pi;
	}


	@Test
	@Order(1)
	void renewWithoutProfilesManagerOrService() throws Exception {
		SlipManager mgr = Fixtures.open(dir.toFile(), 1234);
		ESlipRenewalClient client = new ESlipRenewalClient();
		// An empty profile list gives a response with no licenses and no global error, even though
		// no service is listening yet.
		IESlipRenewalResponse empty = client.renew(Collections.<IESlipRenewalProfile>emptyList(), mgr);
		assertTrue(empty.getLicenses().isEmpty());
		assertNull(empty.getError("global"));

		List<IESlipRenewalProfile> profiles = List.of(ESlipRenewalProfile.createFor(eSlip(mgr, 1234, SERIAL_A), mgr));
		// Errors about the whole request are stored under the key "global". Errors about one
		// license are stored under its serial, as the next test reads them.
		SlipRenewalError noManager = client.renew(profiles, null).getError("global");
		assertEquals(22, noManager.getErrorCode());
		assertEquals(IESlipRenewalClient.ERROR_NO_LICENSE_MANAGER, noManager.getMessage());

		// Nothing listens on the chosen port yet, so the failure is code 4, and the message names
		// the address taken from sanctuary.server.
		SlipRenewalError down = client.renew(profiles, mgr).getError("global");
		assertEquals(4, down.getErrorCode());
		assertEquals("Cannot connect to the licensing server 127.0.0.1:" + port + ".", down.getMessage());
	}

	@Test
	@Order(2)
	void silentActivationRenewsTheESlipsOfTheIdsUntilStopped() throws Exception {
		// The service is started on the port already set in sanctuary.server, so the client
		// reaches it without any new setting.
		HttpServer service = RegistrationServiceStub.start(port);
		try {
			SlipManager mgr = Fixtures.open(dir.toFile(), 1234);
			eSlip(mgr, 1234, SERIAL_A);
			eSlip(mgr, 5678, SERIAL_B);
			LinkedBlockingQueue<IESlipRenewalResponse> responses = new LinkedBlockingQueue<IESlipRenewalResponse>();
			// Turns silent activation on with the queue's add as the response callback, a supplier
			// of 300 as the interval and product ids limited to 1234. Checks begin after load.
			mgr.configSilentActivation(true, responses::add, () -> 300L, Set.of(1234));
			mgr.load();

			IESlipRenewalResponse response = responses.poll(10, TimeUnit.SECONDS);
			assertNotNull(response, "no renewal check ran");
			assertNull(response.getError("global"));
			// The service answers SERIAL_A with code 20 and a message naming that serial. SERIAL_B
			// belongs to product 5678, which is outside the id set, so it gets no entry.
			assertEquals(20, response.getError(SERIAL_A).getErrorCode());
			assertTrue(response.getError(SERIAL_A).getMessage().contains(SERIAL_A));
			assertNull(response.getError(SERIAL_B), "product 5678 is not in the set");
			assertTrue(response.getLicenses().isEmpty());
			// A second response within the wait shows that the checks repeat at the interval.
			assertNotNull(responses.poll(10, TimeUnit.SECONDS), "no check at the interval");

			// Passing false with null arguments stops the checks. The sleep lets a check already
			// under way finish before the queue is cleared, so only a check started after the stop
			// could refill it.
			mgr.configSilentActivation(false, null, null, null);
			Thread.sleep(100);
			responses.clear();
			assertNull(responses.poll(1, TimeUnit.SECONDS), "checks go on after the stop");
		} finally {
			// A delay of 0 closes the service at once, and the finally block does this even when
			// an assertion failed.
			service.stop(0);
		}
	}

	@Test
	void profileReadsBackWhatItWroteAndRefusesAWrongLength() throws Exception {
		// Sets every field, serializes the profile and parses the text into a new profile. Equal
		// toString output shows that each field survives the round trip.
		ESlipRenewalProfile written = new ESlipRenewalProfile();
		written.setSuiteIdentifier(SERIAL_A);
		written.setLicenseType(3);
		written.setLicenseCreationTime(1700000000000L);
		written.setMaintenanceExpiration(1800000000000L);
		written.setContactId("42");
		written.setTemporary(true);
		ESlipRenewalProfile read = new ESlipRenewalProfile();
		read.parse(written.toSerializationString());
		assertEquals(written.toString(), read.toString());
		assertEquals(1800000000000L, read.getMaintenanceExpiration());

		// Text with only two delimited fields has the wrong length for parse, which throws a
		// SanctException carrying the not-parsable message from the bundle.
		SanctException e = assertThrows(SanctException.class, () -> read.parse(SERIAL_B + ESlipRenewalProfile.DELIMITER + "3"));
		assertEquals(Messages.getString("SanctLicenseUpdateRequestProfile.UPDATE_ERROR_REQUEST_NOT_PARSABLE"), e.getMessage());
		assertFalse(e.getMessage().startsWith("!"));
	}
}
