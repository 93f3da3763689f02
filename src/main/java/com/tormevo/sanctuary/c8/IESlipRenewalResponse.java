package com.tormevo.sanctuary.c8;

import com.tormevo.sanctuary.lm.mgr.ESlipRenewalProfile;
import com.tormevo.sanctuary.lm.mgr.SlipRenewalError;
import com.tormevo.sanctuary.srs.util.PropertiesEncoderDecoder;
import com.tormevo.sanctuary.srs.v8.common.RegData;
import com.tormevo.sanctuary.util.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * The answer of the renewal service: the renewed licenses and the errors, each error under a key
 * (a serial number, or "global" for the whole request).
 */
public interface IESlipRenewalResponse {
	public void setRequest(IESlipRenewalRequest request);

	public void addError(SlipRenewalError error);

	/**
	 * @return the first error added under the key, or null
	 */
	public SlipRenewalError getError(String key);

	public Collection<IESlipRenewalLicense> getLicenses();

	/**
	 * Builds renewal responses. The service sends properties: licensetot and
	 * license_&lt;i&gt; = serial, file name and slip text; errortot and error_&lt;i&gt; = code, key and
	 * message; the fields are joined by {@link ESlipRenewalProfile#DELIMITER}.
	 */
	public static class ESlipRenewalResponseFactory {
		/**
		 * @return a response without licenses or errors
		 */
		public static IESlipRenewalResponse newESlipRenewalResponse() throws SanctException {
			return new Response();
		}

		/**
		 * @param encoded
		 *            the service's answer, as PropertiesEncoderDecoder encodes it
		 * @throws SanctException
		 *             when the answer cannot be read
		 */
		public static IESlipRenewalResponse newESlipRenewalResponse(String encoded) throws SanctException {
			Properties properties;
			try {
				// Any decoding failure becomes a SanctException that carries only the cause's
				// message.
				properties = PropertiesEncoderDecoder.decode(encoded);
			} catch (Exception e) {
				throw new SanctException("The answer of the renewal service cannot be read: " + e.getMessage()); //$NON-NLS-1$
			}
			Response response = new Response();
			// 0 is passed as the default count.
			int count = Transformer.parseInt(properties.getProperty(RegData.PARAM_LICENSE_ADAPTERS_TOTAL), 0);
			for (int i = 0; i < count; i++) {
				// A missing entry gives three null fields, so the license has a null serial, file
				// name and text.
				final String[] fields = fields(properties.getProperty(RegData.PARAM_LICENSE_ADAPTERS + i));
				response.licenses.add(new IESlipRenewalLicense() {
					public String getSuiteIdentifier() {
						return fields[0];
					}

					public String getFileName() {
						return fields[1];
					}

					public String getLicenseBits() {
						return fields[2];
					}
				});
			}
			count = Transformer.parseInt(properties.getProperty(RegData.PARAM_ERROR_ADAPTERS_TOTAL), 0);
			for (int i = 0; i < count; i++) {
				String[] fields = fields(properties.getProperty(RegData.PARAM_ERROR_ADAPTERS + i));
				// Fields are read in wire order: code, key, message. A code that is not a number
				// falls back to ERROR_UNKNOWN as the default passed.
				response.addError(new SlipRenewalError(null, fields[2], Transformer.parseInt(fields[0], RegData.ERROR_UNKNOWN), fields[1]));
			}
			return response;
		}

		/**
		 * Splits an entry into its three fields; missing or empty fields are null.
		 */
		private static String[] fields(String entry) {
			String[] fields = new String[3];
			if (entry != null) {
				// The limit of 3 keeps any delimiter inside the slip text, which is the third
				// field. DELIMITER is used as a regular expression. An entry holding only a serial
				// gives the serial and two nulls. Serial, empty name and text give serial, null
				// and text.
				String[] split = entry.split(ESlipRenewalProfile.DELIMITER, 3);
				for (int i = 0; i < split.length; i++) {
					fields[i] = split[i].length() == 0 ? null : split[i];
				}
			}
			return fields;
		}

		private static class Response implements IESlipRenewalResponse {
			private IESlipRenewalRequest request;
			/**
			 * getLicenses hands out this list itself, so callers share it with the response.
			 */
			private final List<IESlipRenewalLicense> licenses = new ArrayList<IESlipRenewalLicense>();
			private final List<SlipRenewalError> errors = new ArrayList<SlipRenewalError>();

			public void setRequest(IESlipRenewalRequest request) {
				this.request = request;
			}

			public void addError(SlipRenewalError error) {
				errors.add(error);
			}

			/**
			 * key must not be null. Errors whose key is null never match, and the first match
			 * wins.
			 */
			public SlipRenewalError getError(String key) {
				for (SlipRenewalError error : errors) {
					if (key.equals(error.getKey())) {
						return error;
					}
				}
				return null;
			}

			public Collection<IESlipRenewalLicense> getLicenses() {
				return licenses;
			}

			/**
			 * Gives the license count and then every error with its key, code and message.
			 */
			public String toString() {
				StringBuffer buffer = new StringBuffer("ESlipRenewalResponse( licenses="); //$NON-NLS-1$
				buffer.append(licenses.size());
				for (SlipRenewalError error : errors) {
					buffer.append(", ").append(error.getKey()).append(": ").append(error.getErrorCode()) //$NON-NLS-1$ //$NON-NLS-2$
						.append(' ').append(error.getMessage());
				}
				return buffer.append(" )").toString(); //$NON-NLS-1$
			}
		}
	}
}
