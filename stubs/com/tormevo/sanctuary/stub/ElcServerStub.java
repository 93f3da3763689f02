/*
 * Stand-in for the ELC license server that BeliseLicense reaches through LicenseServerClient. It
 * listens on a local port (127.0.0.1) and answers each request, one string each way as
 * DataOutputStream.writeUTF writes it: "COMMAND feature version user host session [arg]" is answered
 * "0 licenseId" or "code message". Being a licence server stand-in it grants nothing: CHECKOUT,
 * BORROW, HEARTBEAT and CHECKIN are refused with code 2, naming what was asked; anything else gets
 * code 12.
 * Start: java -cp "target/classes:target/dependency/*" com.tormevo.sanctuary.stub.ElcServerStub [port]
 */
package com.tormevo.sanctuary.stub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ElcServerStub implements Runnable {

	private static final int DEFAULT_PORT = 27000;

	private final ServerSocket serverSocket;

	private ElcServerStub(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	/**
	 * Starts the server on a daemon thread.
	 * 
	 * @param port
	 *            the port to listen on, 0 for any free one
	 */
	public static ElcServerStub start(int port) throws IOException {
		ElcServerStub server = new ElcServerStub(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		Thread thread = new Thread(server, "ElcServerStub");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread thread = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "ElcServerStub client");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private static void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				out.writeUTF(answer(in.readUTF()));
				out.flush();
			}
		} catch (IOException e) {
			// the client closed the connection
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static String answer(String request) {
		String[] fields = request.trim().split(" +");
		if (fields.length < 6) {
			return "12 Malformed request: " + request;
		}
		String asked = fields[1] + " " + fields[2] + " for " + fields[3] + "@" + fields[4];
		String command = fields[0];
		if ("CHECKOUT".equals(command) || "BORROW".equals(command)) {
			return "2 No license of feature " + asked + " is served here";
		}
		if ("HEARTBEAT".equals(command) || "CHECKIN".equals(command)) {
			String id = fields.length > 6 ? fields[6] : "?";
			return "2 License " + id + " of feature " + asked + " is not held here";
		}
		return "12 Unknown request " + command;
	}

	public static void main(String[] args) throws Exception {
		ElcServerStub server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("ELC license server stand-in listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
