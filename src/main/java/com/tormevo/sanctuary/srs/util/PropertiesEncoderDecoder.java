package com.tormevo.sanctuary.srs.util;

import com.tormevo.sanctuary.c8.IESlipRenewalRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Turns the properties of a service request or answer into one URL-safe text (the
 * Properties.store text, Base64 encoded) and back.
 */
public class PropertiesEncoderDecoder {

	private PropertiesEncoderDecoder() {
	}

	public static String encode(Properties properties) {
		StringWriter text = new StringWriter();
		try {
			// store always writes a date comment line, so the same properties encode differently
			// from one call to the next.
			properties.store(text, null);
		} catch (IOException e) {
			// a StringWriter does not fail
		}
		// The URL-safe alphabet (- and _ in place of + and /) keeps the text intact as a form
		// value. The text is encoded as UTF-8 because decode reads it as UTF-8, and store to a
		// Writer does not escape non-Latin-1 characters.
		return Base64.getUrlEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static String encode(IESlipRenewalRequest request) {
		return encode(request.getProperties());
	}

	/**
	 * @throws IOException
	 *             when the text is not an encoded set of properties
	 */
	public static Properties decode(String encoded) throws IOException {
		if (encoded == null) {
			throw new IOException("Nothing to decode"); //$NON-NLS-1$
		}
		byte[] bytes;
		try {
			// Trimmed because an answer can end in a line break. The URL decoder rejects any other
			// stray character, + and / included.
			bytes = Base64.getUrlDecoder().decode(encoded.trim());
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
		Properties properties = new Properties();
		properties.load(new StringReader(new String(bytes, StandardCharsets.UTF_8)));
		return properties;
	}
}
