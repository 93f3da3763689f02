/*
 * Stand-in for the vendor's registration service (the serial service of the licensing host, which
 * RegistrationClient and ESlipRenewalClient post to). Being a licence service stand-in, it reads
 * each registration request and refuses it, naming the serial number that it read; requests of the
 * renewal service type go to RenewalServiceStub.
 * Start: java -cp "target/classes:target/dependency/*" com.tormevo.sanctuary.stub.RegistrationServiceStub [port]
 * and run the program with -Dsanctuary.server=127.0.0.1:<port>.
 */
package com.tormevo.sanctuary.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tormevo.sanctuary.srs.util.PropertiesEncoderDecoder;
import com.tormevo.sanctuary.srs.v8.common.RegData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class RegistrationServiceStub {

	public static final String PATH = "/srs6/serialservice"; //$NON-NLS-1$

	public static final int DEFAULT_PORT = 8080;

	private RegistrationServiceStub() {
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Registration service stand-in listening on 127.0.0.1:" + server.getAddress().getPort() + PATH); //$NON-NLS-1$
	}

	/**
	 * Starts the service on the loopback address.
	 * 
	 * @param port
	 *            the port, 0 for any free one (see getAddress().getPort() of the result)
	 */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) { //$NON-NLS-1$
						exchange.sendResponseHeaders(405, -1);
						return;
					}
					Map<String, String> form = readForm(exchange.getRequestBody());
					byte[] body = answer(form.get(RegData.PARAM_SERVICE_TYPE), form.get(RegData.PARM_SECURE))
							.getBytes(StandardCharsets.US_ASCII);
					exchange.getResponseHeaders().set("Content-Type", "text/plain"); //$NON-NLS-1$ //$NON-NLS-2$
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		return server;
	}

	/**
	 * @return the encoded answer to one request
	 */
	static String answer(String serviceType, String payload) {
		Properties request;
		try {
			request = PropertiesEncoderDecoder.decode(payload);
		} catch (IOException e) {
			return PropertiesEncoderDecoder.encode(refusal(RegData.ERROR_STREAMING_ERROR, "The request cannot be read.")); //$NON-NLS-1$
		}
		if (Integer.toString(RegData.TRIGGER_ACTION_RENEW_ESLIPS).equals(serviceType)) {
			return PropertiesEncoderDecoder.encode(RenewalServiceStub.answer(request));
		}
		String serial = request.getProperty(RegData.PARM_SERIAL_NUMBER + 0);
		if (serial == null) {
			return PropertiesEncoderDecoder.encode(refusal(RegData.ERROR_REQUIRED_DATA_MISSING, "The request names no serial number.")); //$NON-NLS-1$
		}
		String account = request.getProperty(RegData.PARAM_USERNAME, request.getProperty(RegData.PARAM_EMAIL, "")); //$NON-NLS-1$
		return PropertiesEncoderDecoder.encode(refusal(RegData.ERROR_INVALID_REQUEST_KEYPAIR,
				"The registration service refuses serial number " + serial + " for account '" + account + "'." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ " (This stand-in registers no serial numbers.)")); //$NON-NLS-1$
	}

	private static Properties refusal(int code, String message) {
		Properties answer = new Properties();
		answer.setProperty(RegData.PARM_SUCCESS, "false"); //$NON-NLS-1$
		answer.setProperty(RegData.PARM_ERROR, Integer.toString(code));
		answer.setProperty(RegData.PARM_MESSAGE, message);
		answer.setProperty(RegData.PARM_SLIP_COUNT, "0"); //$NON-NLS-1$
		return answer;
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(bytes.toByteArray(), StandardCharsets.US_ASCII).split("&")) { //$NON-NLS-1$
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return form;
	}
}
