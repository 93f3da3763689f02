package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.TreeMap;

/**
 * Test helper: a license store in a folder, and products put in it behind the licence check.
 */
public class InfoTestProducts {

	public static SlipManager manager(File dir, int productId) throws SanctException {
		File info = new File(dir, "info");
		File root = new File(dir, "root");
		File defaults = new File(root, "default");
		File imports = new File(dir, "import");
		info.mkdirs();
		defaults.mkdirs();
		imports.mkdirs();
		return new SlipManager(info, root, defaults, imports, 1, productId);
	}

	/**
	 * A permanent product, or a temporary one with a 30 day term.
	 */
	public static Product add(SlipManager mgr, int productId, int skuId, String title, String serial,
			boolean temporary) throws SanctException {
		TreeMap std = new TreeMap();
		std.put("productid", Integer.toString(productId));
		std.put("productsku", Integer.toString(skuId));
		std.put("title", title);
		std.put("serialno", serial);
		std.put("rndkey", serial);
		std.put("termtype", temporary ? "2" : "0");
		if (temporary) {
			std.put("templicense", "1");
			std.put("xpdays", Long.toString(30L * 86400000L));
		}
		OrderedProductInfo pi = new OrderedProductInfo(std, new TreeMap());
		mgr.addProductInfo(pi);
		return pi;
	}

	/**
	 * A .slip file holding the given lines, without a signature.
	 */
	public static File unsignedSlip(File file, String lines) throws Exception {
		Files.write(file.toPath(), Base64.getMimeEncoder().encode(lines.getBytes(StandardCharsets.UTF_8)));
		return file;
	}
}
