package com.tormevo.sanctuary.srs.v8.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tormevo.sanctuary.lm.mgr.Fixtures;
import com.tormevo.sanctuary.lm.mgr.SlipException;
import com.tormevo.sanctuary.lm.mgr.SlipManager;
import com.tormevo.sanctuary.srs.util.PropertiesEncoderDecoder;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The answers that SlipManager's registration reads through RegistrationClient, from a service that
 * answers as each test says.
 */
class RegistrationClientTest {

	private static final String SERIAL = "1234-000010-ABCDEF-0002";

	@TempDir
	File dir;

	private HttpServer server;
	private int status;
	private String body;
	private String savedServer;
	private SlipManager mgr;

	@BeforeEach
	void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/srs6/serialservice", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		savedServer = System.getProperty("sanctuary.server");
		System.setProperty("sanctuary.server", "127.0.0.1:" + server.getAddress().getPort());
		mgr = Fixtures.open(dir, 1234);
	}

	@AfterEach
	void stop() {
		server.stop(0);
		if (savedServer == null) {
			System.clearProperty("sanctuary.server");
		} else {
			System.setProperty("sanctuary.server", savedServer);
		}
	}

	@Test
	void anUnsignedLicenseSentBackIsRefusedLocallyAndHandedOnRemotely() throws Exception {
		String slip = new String(Files.readAllBytes(Fixtures.unsignedSlip(new File(dir, "u.slip"),
				"e.pt=10\np0.s.productid=1234\np0.s.productsku=10\np0.s.termtype=0\np0.s.serialno=" + SERIAL + "\n").toPath()),
				StandardCharsets.US_ASCII).replaceAll("\\s", "");
		Properties answer = new Properties();
		answer.setProperty("success", "true");
		answer.setProperty("error", "0");
		answer.setProperty("slipcount", "1");
		answer.setProperty("slip0", slip);
		status = 200;
		body = PropertiesEncoderDecoder.encode(answer);

		Vector local = register();
		assertEquals(-1, local.get(0));
		assertTrue(((String) local.get(1)).startsWith(new SlipException(7003).getMessage()), (String) local.get(1));
		assertEquals(0, mgr.getProductInfoSet().length);

		Vector remote = mgr.registerRemote(SERIAL, null, "jdoe", "abcd", "jdoe", null, null, null, null, 42);
		assertEquals(0, remote.get(0));
		File reg = new File(dir, "reg01.txt");
		Files.writeString(reg.toPath(), (String) remote.get(2));
		SlipException refused = assertThrows(SlipException.class, () -> mgr.importSlip(reg, false));
		assertEquals(new SlipException(7003).getMessage(), refused.getMessage(), "the text holds the slip as reg*.txt does");
	}

	@Test
	void anAnswerThatCannotBeHadOrReadIsAnError() throws Exception {
		status = 200;
		body = "not an answer!";
		Vector unreadable = register();
		assertEquals(5, unreadable.get(0));
		assertEquals(Messages.getString("RegistrationClient.BAD_ANSWER"), unreadable.get(1));
		Properties refusal = new Properties();
		refusal.setProperty("success", "false");
		refusal.setProperty("error", "0");
		body = PropertiesEncoderDecoder.encode(refusal);
		assertEquals(1, register().get(0), "a refusal without a code is no success");

		status = 503;
		body = "";
		Vector failed = register();
		assertEquals(10000, failed.get(0));
		assertTrue(((String) failed.get(1)).contains("503"), (String) failed.get(1));
	}

	private Vector register() {
		return mgr.registerLocal(SERIAL, null, "jdoe", "abcd", "jdoe", null, null, null, null);
	}
}
