package com.tormevo.sanctuary.c8;

import com.tormevo.sanctuary.srs.v8.common.RegData;

import java.util.Collection;
import java.util.Properties;

/**
 * A request to renew eSlip licenses, sent to the renewal service as properties under the
 * {@link RegData} keys: one profile line per license under profile_&lt;i&gt;, their count under proftot.
 */
public interface IESlipRenewalRequest {
	/**
	 * @return 0, or the {@link RegData} error code that keeps the request from being sent
	 */
	public int getErrorCode();

	/**
	 * @return the request as it travels to the service
	 */
	public Properties getProperties();

	/**
	 * Builds renewal requests.
	 */
	public static class LicenseUpdateRequestFactory {
		/**
		 * @param requestType
		 *            the kind of request, sent under {@link RegData#PARAM_UPDATE_TYPE}
		 * @param sessionId
		 *            the license manager's session id
		 * @param profiles
		 *            the licenses to renew; one without a serial number makes the request fail
		 *            with {@link RegData#ERROR_INVALID_SERIAL_NUMBER}
		 */
		public static IESlipRenewalRequest newRequest(String requestType, int sessionId, Collection<IESlipRenewalProfile> profiles) {
			final Properties properties = new Properties();
			// After an error, the loop still goes on, so the valid profiles are written anyway.
			int errorCode = RegData.ERROR_NONE;
			properties.setProperty(RegData.PARAM_UPDATE_TYPE, requestType);
			properties.setProperty(RegData.PARM_SESSION_LOCK, Integer.toString(sessionId));
			// count numbers only the written profiles, so the keys stay contiguous. With profiles
			// A, null-serial, B, the result is A at index 0, B at index 1, a total of 2, and the
			// error code set.
			int count = 0;
			for (IESlipRenewalProfile profile : profiles) {
				if (profile.getSuiteIdentifier() == null) {
					errorCode = RegData.ERROR_INVALID_SERIAL_NUMBER;
				} else {
					properties.setProperty(RegData.PARAM_PROFILE + count++, profile.toSerializationString());
				}
			}
			// The total is written even when it is 0.
			properties.setProperty(RegData.PARAM_PROFILE_TOTAL, Integer.toString(count));

			// The error code is copied to a final local so the anonymous class can capture it.
			final int requestError = errorCode;
			return new IESlipRenewalRequest() {
				public int getErrorCode() {
					return requestError;
				}

				public Properties getProperties() {
					// The same Properties object is returned each time, so changes made by a
					// caller show in the request.
					return properties;
				}
			};
		}
	}
}
