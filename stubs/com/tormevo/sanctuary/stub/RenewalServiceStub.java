/*
 * Stand-in for the vendor's eSlip renewal service (service type 7 of the serial service). It reads
 * the renewal request and, being a licence service stand-in, refuses every license in it, naming
 * its serial number. RegistrationServiceStub hands it the requests of that service type.
 */
package com.tormevo.sanctuary.stub;

import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.lm.mgr.ESlipRenewalProfile;
import com.tormevo.sanctuary.srs.v8.common.RegData;

import java.util.Properties;

public class RenewalServiceStub {

	private RenewalServiceStub() {
	}

	/**
	 * @param request
	 *            the renewal request (profile_&lt;i&gt; lines, their count under proftot)
	 * @return the answer: no license, one error per profile under its serial number (or one
	 *         "global" error when the request holds no readable profile)
	 */
	public static Properties answer(Properties request) {
		Properties answer = new Properties();
		int errors = 0;
		int count = parseCount(request.getProperty(RegData.PARAM_PROFILE_TOTAL));
		for (int i = 0; i < count; i++) {
			ESlipRenewalProfile profile = new ESlipRenewalProfile();
			String line = request.getProperty(RegData.PARAM_PROFILE + i, ""); //$NON-NLS-1$
			try {
				profile.parse(line);
			} catch (SanctException e) {
				addError(answer, errors++, RegData.ERROR_INVALID_UPDATE_REQUEST, "global", e.getMessage()); //$NON-NLS-1$
				continue;
			}
			addError(answer, errors++, RegData.ERROR_INVALID_SERIAL_NUMBER, profile.getSuiteIdentifier(),
					"The license service refuses to renew the license of serial number " + profile.getSuiteIdentifier() + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (errors == 0) {
			addError(answer, errors++, RegData.ERROR_NO_REQUEST_GENERATED, "global", "The renewal request holds no license."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		answer.setProperty(RegData.PARAM_ERROR_ADAPTERS_TOTAL, Integer.toString(errors));
		answer.setProperty(RegData.PARAM_LICENSE_ADAPTERS_TOTAL, "0"); //$NON-NLS-1$
		return answer;
	}

	private static void addError(Properties answer, int index, int code, String key, String message) {
		answer.setProperty(RegData.PARAM_ERROR_ADAPTERS + index,
				code + ESlipRenewalProfile.DELIMITER + key + ESlipRenewalProfile.DELIMITER + message);
	}

	private static int parseCount(String count) {
		try {
			return count == null ? 0 : Integer.parseInt(count.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
