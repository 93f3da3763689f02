package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TreeMap;

/**
 * Opens license managers on folders of their own, and builds product licenses as a slip would
 * carry them: the licence check stays in force, so products are handed to addProductInfo.
 */
public final class Fixtures {

	/**
	 * This is one day in milliseconds. xpdays values are given in milliseconds too, so 30 * DAY is
	 * 2592000000, computed as a long without int overflow.
	 */
	static final long DAY = 86400000L;

	static {
		// This runs when Fixtures is first used, so it must happen before any manager is opened.
		try {
			// add-ons are looked for in the user's home: keep the tests off the real one
			System.setProperty("user.home", Files.createTempDirectory("home").toString());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private Fixtures() {
	}

	/**
	 * @return the info, root, default and import folders under dir
	 */
	static File[] folders(File dir) {
		// The order matters: init takes the info, root, default and import folders by position,
		// and default sits inside root.
		File root = new File(dir, "root");
		File[] dirs = { new File(dir, "info"), root, new File(root, "default"), new File(dir, "import") };
		for (File d : dirs) {
			d.mkdirs();
		}
		return dirs;
	}

	public static SlipManager open(File dir, int hostProductId) throws SanctException {
		SlipManager m = new SlipManager();
		File[] f = folders(dir);
		m.init(f[0], f[1], f[2], f[3], 1, hostProductId);
		return m;
	}

	/**
	 * @param attributes "key=value" of standard attributes, "c.key=value" of custom ones
	 */
	static OrderedProductInfo product(String... attributes) {
		TreeMap std = new TreeMap(), custom = new TreeMap();
		for (String a : attributes) {
			// Every attribute needs an '='; without one, indexOf gives -1 and substring throws.
			// The "c." prefix is dropped from custom keys.
			int eq = a.indexOf('=');
			if (a.startsWith("c.")) {
				custom.put(a.substring(2, eq), a.substring(eq + 1));
			} else {
				std.put(a.substring(0, eq), a.substring(eq + 1));
			}
		}
		return new OrderedProductInfo(std, custom);
	}

	/**
	 * A permanent product, or a temporary one with a 30 day term.
	 */
	public static Product add(SlipManager mgr, int productId, int skuId, String title, String serial,
			boolean temporary) throws SanctException {
		// The serial doubles as the random key. The term type is 2 for a temporary product and 0
		// for a permanent one.
		List<String> a = new ArrayList<String>(Arrays.asList("productid=" + productId, "productsku=" + skuId,
				"title=" + title, "serialno=" + serial, "rndkey=" + serial, "termtype=" + (temporary ? 2 : 0)));
		if (temporary) {
			a.add("templicense=1");
			a.add("xpdays=" + 30 * DAY);
		}
		OrderedProductInfo pi = product(a.toArray(new String[0]));
		mgr.addProductInfo(pi);
		return pi;
	}

	/**
	 * A .slip file holding the given lines, without a signature.
	 */
	public static File unsignedSlip(File file, String lines) throws IOException {
		// The file body is the MIME Base64 of the lines, with no signature added.
		Files.write(file.toPath(), Base64.getMimeEncoder().encode(lines.getBytes(StandardCharsets.UTF_8)));
		return file;
	}

	static File storeFile(File dir) {
		// The store is the one ".cg_" file with no further dot, which leaves out ".corrupted"
		// copies. The result is null when there are none or several.
		File[] files = new File(dir, "info").listFiles((d, name) -> name.startsWith(".cg_") && name.indexOf(".", 1) < 0);
		return files.length == 1 ? files[0] : null;
	}
}
