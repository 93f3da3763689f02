/*
 * Builds a license manager over four folders under DIR, loads its store and runs the one command
 * named by the third argument, then exits. The status command prints the registration key, each
 * product with its serial, days left and active flag, then the registered and unregistered serials
 * and the load warnings. Import and serial add a slip file or a serial from a fourth argument.
 * Wizard, editor and text start the manager's own dialogs. Renew turns silent activation on,
 * reloads, waits for one renewal response and turns it off again.
 */
package com.tormevo.sanctuary.example;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SanctStandardLoader;
import com.tormevo.sanctuary.c8.SerialNumber;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's short example: opens a license store under a directory and runs one command on it.
 * <pre>
 * LicenseManagerExample DIR PRODUCT_ID status|import FILE|serial SERIAL|wizard|editor|text|renew
 * </pre>
 */
public class LicenseManagerExample {

	public static void main(String[] args) throws Exception {
		// Fewer than three arguments prints the usage and ends with code 2; import and serial also
		// read args[3].
		if (args.length < 3) {
			System.out.println("usage: LicenseManagerExample DIR PRODUCT_ID status|import FILE|serial SERIAL|wizard|editor|text|renew");
			System.exit(2);
		}
		File dir = new File(args[0]);
		// A non-numeric product id throws NumberFormatException before any folder is made.
		int productId = Integer.parseInt(args[1]);
		String command = args[2];

		SanctLicenseManager manager = SanctStandardLoader.newLicenseManagerInstance();
		File info = new File(dir, "info");
		File root = new File(dir, "root");
		File defaults = new File(root, "default");
		File imports = new File(dir, "import");
		// The root folder is created too, as the parent of its default subfolder.
		for (File f : new File[] { info, defaults, imports }) {
			f.mkdirs();
		}
		// Every other manager call here comes after init, and the first load reads the store that
		// init named.
		manager.init(info, root, defaults, imports, 1, productId);
		load(manager);

		if (command.equals("status")) {
			System.out.println("registration key: " + manager.getRegistrationKey());
			for (Product pi : manager.getProductInfoSet()) {
				System.out.println(pi.getTitle() + "  serial " + pi.getSerialNo() + "  days left "
						+ pi.getDaysLeft() + "  active " + manager.isActive(pi));
			}
			System.out.println("registered: " + Arrays.toString(manager.getRegisteredSerialSet()));
			System.out.println("unregistered: " + Arrays.toString(manager.getUnregisteredSerialSet()));
			System.out.println("warnings: " + manager.getWarnings());
		} else if (command.equals("import")) {
			try {
				// A failed import prints the exception's message and the run still ends with code
				// 0.
				manager.importSlip(new File(args[3]), false);
				System.out.println("imported " + args[3]);
			} catch (SanctException e) {
				System.out.println(e.getMessage());
			}
		} else if (command.equals("serial")) {
			// synch runs whether or not putSerial accepted the serial; a null result is reported
			// as an invalid serial.
			SerialNumber serial = manager.putSerial(args[3]);
			manager.synch();
			System.out.println(serial == null ? "not a valid serial: " + args[3] : "added " + serial);
		} else if (command.equals("wizard")) {
			System.out.println("registered: " + manager.launchWizard(productId, -1, null, (Class) null, null));
		} else if (command.equals("editor")) {
			manager.launchInfoEditor(productId, -1, null, (Class) null, null, SanctLicenseManager.FEATURE_ALL);
		} else if (command.equals("text")) {
			manager.launchTextWizard(productId, -1);
		} else if (command.equals("renew")) {
			// The latch lets the main thread wait for the listener, which counts it down when a
			// response arrives.
			final CountDownLatch done = new CountDownLatch(1);
			manager.configSilentActivation(true, response -> {
				System.out.println("renewal response: " + response);
				done.countDown();
			}, null, null);
			// load runs again once silent activation is on, and the main thread then waits at most
			// 15 seconds for the listener.
			load(manager);
			if (!done.await(15, TimeUnit.SECONDS)) {
				System.out.println("no renewal response");
			}
			// Silent activation is switched off again before the exit.
			manager.configSilentActivation(false, null, null, null);
		} else {
			System.out.println("unknown command: " + command);
		}
		// System.exit ends the JVM even if threads started by the manager are still running.
		System.exit(0);
	}

	/**
	 * Load failures are printed and swallowed, so the command still runs on whatever the store
	 * holds.
	 */
	private static void load(SanctLicenseManager manager) {
		try {
			manager.load();
		} catch (SanctException e) {
			System.out.println(e.getMessage());
		}
	}
}
