/*
 * Decodes a slip into a sorted key-value map, groups its product lines into OrderedProductInfo
 * objects and answers envelope queries from that map. The constructor rejects text that is not
 * Base64, has a line without a key, or has no lines. A repeated key keeps its last value. verify
 * rebuilds the signed text from every line except the signature and loads the vendor key anew on
 * each call. The whitespace-free text is what writeSlipToFile writes back and what equals and
 * hashCode compare.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.lm.util.Data;
import com.tormevo.sanctuary.srs.v8.common.ParamData;
import com.tormevo.sanctuary.util.Transformer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A slip: Base64 text of UTF-8 "key=value" lines. The envelope lines carry the ParamData.ENVELOPE_*
 * keys; the lines of product N are "pN.s.key" (standard attributes) and "pN.c.key" (custom
 * attributes). The signature "e.sign" (Base64, RSA) covers every other line, sorted, and is checked
 * with the vendor's public key, the class-path resource slip.pub beside this class.
 */
public class SignedSlip implements LicensePackage {

	private static final String VENDOR_KEY_RESOURCE = "slip.pub"; //$NON-NLS-1$
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA"; //$NON-NLS-1$
	private static final int LINE_LENGTH = 76;

	private final String text;

	private final TreeMap<String, String> lines = new TreeMap<String, String>();

	private final OrderedProductInfo[] products;

	private String fileName;

	public SignedSlip(String slipText) throws IOException {
		if (slipText == null) {
			throw new IOException(Data.CORRUPTED_FILE);
		}
		// Whitespace is removed so that wrapped text, such as writeSlipToFile produces, still
		// decodes; the basic decoder rejects line breaks.
		text = slipText.replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
		String content;
		try {
			content = new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IOException(Data.CORRUPTED_FILE);
		}
		BufferedReader reader = new BufferedReader(new StringReader(content));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.length() == 0) {
				continue;
			}
			int eq = line.indexOf('=');
			// Catches both a missing '=' (-1) and an empty key (0); the value keeps any later '=',
			// so "a=b=c" gives key "a" and value "b=c".
			if (eq <= 0) {
				throw new IOException(Data.CORRUPTED_FILE);
			}
			lines.put(line.substring(0, eq), line.substring(eq + 1));
		}
		if (lines.isEmpty()) {
			throw new IOException(Data.CORRUPTED_FILE);
		}
		products = readProducts();
	}

	/**
	 * Reads the slip text to the end of the stream, and closes it.
	 */
	public SignedSlip(InputStream in) throws IOException {
		this(readAll(in));
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// ISO-8859-1 maps each byte to one char, so loadVendorKey can turn the text back into
			// the same bytes.
			return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		} finally {
			in.close();
		}
	}

	private OrderedProductInfo[] readProducts() throws IOException {
		TreeMap<Integer, TreeMap[]> attributes = new TreeMap<Integer, TreeMap[]>();
		for (Map.Entry<String, String> entry : lines.entrySet()) {
			String key = entry.getKey();
			int dot = key.indexOf('.');
			// Example: "p12.s.name" has its dot at 3, 's' at 4 and '.' at 5, so it becomes
			// attribute "name" of product 12; envelope keys and keys with an empty attribute name
			// are skipped.
			if (key.charAt(0) != 'p' || dot < 2 || key.length() < dot + 4 || key.charAt(dot + 2) != '.'
					|| (key.charAt(dot + 1) != 's' && key.charAt(dot + 1) != 'c')) {
				continue;
			}
			int n;
			try {
				// A key such as "px.s.a" has no number and is skipped.
				n = Integer.parseInt(key.substring(1, dot));
			} catch (NumberFormatException e) {
				continue;
			}
			TreeMap[] maps = attributes.get(n);
			if (maps == null) {
				// Slot 0 holds standard attributes and slot 1 custom ones.
				maps = new TreeMap[] { new TreeMap(), new TreeMap() };
				attributes.put(n, maps);
			}
			maps[key.charAt(dot + 1) == 's' ? 0 : 1].put(key.substring(dot + 3), entry.getValue());
		}
		// Products follow numeric order, so p2 comes before p10, unlike the string order of the
		// keys.
		OrderedProductInfo[] result = new OrderedProductInfo[attributes.size()];
		int i = 0;
		for (TreeMap[] maps : attributes.values()) {
			result[i++] = new OrderedProductInfo(maps[0], maps[1]);
		}
		return result;
	}

	public String getEnvelopeValue(String key) {
		return lines.get(key);
	}

	public String getSerialNumber() {
		return getEnvelopeValue(ParamData.ENVELOPE_LICENSEDSERIAL);
	}

	public int getSessionLock() {
		return Transformer.parseInt(getEnvelopeValue(ParamData.ENVELOPE_SESSIONLOCK));
	}

	public String getOwnerFirstName() {
		return getEnvelopeValue(ParamData.ENVELOPE_OWNERFIRSTNAME);
	}

	public String getOwnerLastName() {
		return getEnvelopeValue(ParamData.ENVELOPE_OWNERLASTNAME);
	}

	public String getLicensedCompany() {
		return getEnvelopeValue(ParamData.ENVELOPE_LICENSEDCOMPANY);
	}

	public String getPackageTitle() {
		return getEnvelopeValue(ParamData.ENVELOPE_PACKAGETITLE);
	}

	/**
	 * Without the envelope value a slip may be imported silently.
	 */
	public boolean isSilentImport() {
		String value = getEnvelopeValue(ParamData.ENVELOPE_SILENTIMPORT);
		// A present value is decided by Transformer.parseBool.
		return value == null || Transformer.parseBool(value);
	}

	/**
	 * Without the envelope value a slip may be imported by hand.
	 */
	public boolean isImportable() {
		String value = getEnvelopeValue(ParamData.ENVELOPE_IMPORTABLE);
		return value == null || Transformer.parseBool(value);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return true when the slip holds an add-on license
	 */
	public boolean isAddOn() {
		for (int i = 0; i < products.length; i++) {
			if (products[i].isAddOnInfo()) {
				return true;
			}
		}
		return false;
	}

	public Product[] getProductLicenses() {
		// The internal array itself is returned, so a change by the caller shows in the slip.
		return products;
	}

	public OrderedProductInfo[] getProductLicenseImpls() {
		return products;
	}

	/**
	 * @return true only when the signature is the vendor's; false without the vendor's key
	 */
	public boolean verify() throws SanctException {
		String sign = getEnvelopeValue(ParamData.ENVELOPE_SIGN);
		// The key is read from the resource on every call, even when there is no signature.
		PublicKey key = loadVendorKey();
		if (sign == null || key == null) {
			return false;
		}
		try {
			Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
			signature.initVerify(key);
			signature.update(getSignedText().getBytes(StandardCharsets.UTF_8));
			// The MIME decoder allows line breaks in the signature; bad Base64 throws
			// IllegalArgumentException, which gives false.
			return signature.verify(Base64.getMimeDecoder().decode(sign));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private String getSignedText() {
		List<String> signed = new ArrayList<String>();
		for (Map.Entry<String, String> entry : lines.entrySet()) {
			if (!entry.getKey().equals(ParamData.ENVELOPE_SIGN)) {
				signed.add(entry.getKey() + '=' + entry.getValue());
			}
		}
		// Sorting the joined lines can differ from key order: the map puts "a" before "a.b", but
		// "a.b=" sorts before "a=" because '.' is below '='.
		Collections.sort(signed);
		StringBuffer buffer = new StringBuffer();
		for (Iterator<String> it = signed.iterator(); it.hasNext();) {
			// Every line, the last one included, ends with '\n', and the signer must use the same
			// form.
			buffer.append(it.next()).append('\n');
		}
		return buffer.toString();
	}

	private static PublicKey loadVendorKey() {
		InputStream in = SignedSlip.class.getResourceAsStream(VENDOR_KEY_RESOURCE);
		if (in == null) {
			return null;
		}
		try {
			// The resource bytes are read as an X.509 encoded RSA key; a resource that cannot be
			// read or parsed gives null.
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readAll(in).getBytes(StandardCharsets.ISO_8859_1))); //$NON-NLS-1$
		} catch (IOException e) {
			return null;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * Writes the slip text, in lines of 76 characters.
	 */
	public void writeSlipToFile(File file) throws SanctException {
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1);
			try {
				// Example: 200 characters are written as 76, 76 and 48, each followed by a
				// newline.
				for (int i = 0; i < text.length(); i += LINE_LENGTH) {
					writer.write(text, i, Math.min(LINE_LENGTH, text.length() - i));
					writer.write('\n');
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// A failure to open, write or close is reported with the file.
			throw new SlipException(7023, file);
		}
	}

	public boolean equals(Object obj) {
		// Slips that differ only in line wrapping compare equal, since whitespace was removed.
		return obj instanceof SignedSlip && ((SignedSlip) obj).text.equals(text);
	}

	public int hashCode() {
		return text.hashCode();
	}

	/**
	 * @return the slip text
	 */
	public String toString() {
		return text;
	}
}
