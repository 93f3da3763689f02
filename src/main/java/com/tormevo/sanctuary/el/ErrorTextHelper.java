package com.tormevo.sanctuary.el;

import com.tormevo.sanctuary.c8.INetworkedLicenseChangeListener;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.el.flexlm.FlexlmLicense;
import com.tormevo.sanctuary.el.server.BeliseLicense;
import com.tormevo.sanctuary.lm.mgr.SlipManager;
import com.tormevo.sanctuary.util.Transformer;

import java.text.MessageFormat;

/**
 * Makes the networked licenses of enterprise products and gives the texts of their error codes.
 */
public class ErrorTextHelper {
	private static final String SERVER_HOST = "sip"; //$NON-NLS-1$
	private static final String SERVER_PORT = "sprt"; //$NON-NLS-1$
	private static final String BACKUP_HOST = "bsip"; //$NON-NLS-1$
	private static final String BACKUP_PORT = "bsprt"; //$NON-NLS-1$
	private static final String KEY_PREFIX = "ErrorTextHelper."; //$NON-NLS-1$
	/**
	 * The error code whose text is used when a product has neither kind of networked license.
	 */
	private static final int NO_LICENSE = 21;

	private ErrorTextHelper() {
	}

	/**
	 * Makes the license of the product on the server that its attributes name, without checking it
	 * out: a FlexlmLicense for FlexLM products, a BeliseLicense for ELC products.
	 */
	public static NetworkedLicense createManualLicense(int sessionId, Product product, SlipManager manager)
			throws SanctException {
		NetworkedLicense license;
		// FlexLM is checked first, so a product that answers true to both gets a FlexlmLicense.
		if (product.isFlexlmInfo()) {
			license = new FlexlmLicense(product);
		} else if (product.isBeliseInfo()) {
			license = new BeliseLicense(product);
		} else {
			throw new SanctException(getErrorText(NO_LICENSE));
		}
		String host = product.getCustomAttributeValue(SERVER_HOST);
		// The host is set only when the attribute is present.
		if (host != null) {
			license.setHost(host);
		}
		license.setPort(Transformer.parseInt(product.getCustomAttributeValue(SERVER_PORT)));
		license.setBackup(product.getCustomAttributeValue(BACKUP_HOST),
				Transformer.parseInt(product.getCustomAttributeValue(BACKUP_PORT)));
		// The session id serves as the imprint id, widened from int to long.
		license.setImprintId(sessionId);
		// The co-host name is set only when the manager knows a host name.
		String hostName = manager.getHostName();
		if (hostName != null) {
			license.setCoHostName(hostName);
		}
		return license;
	}

	/**
	 * Makes the license of the product, adds the listener, checks the license out when asked and
	 * sets it on the product.
	 * 
	 * @throws SanctException
	 *             with the license's message when the checkout is refused
	 */
	public static NetworkedLicense createLicense(int sessionId, Product product, SlipManager manager,
			INetworkedLicenseChangeListener listener, boolean checkout) throws SanctException {
		NetworkedLicense license = createManualLicense(sessionId, product, manager);
		// The listener is added before checkout, so it also gets events raised during checkout.
		license.addListener(listener);
		// On a refused checkout, setLicense is never reached and the product keeps its previous
		// license.
		if (checkout && license.checkout() != 0) {
			throw new SanctException(license.getErrorMessage());
		}
		product.setLicense(license);
		return license;
	}

	public static String getErrorText(int errorCode) {
		String key = KEY_PREFIX + errorCode;
		String text = Messages.getString(key);
		// A missing key is recognised by the '!' marks that Messages gives back. For code 99
		// without a text, the "unknown" text is formatted with "99". Integer.toString keeps
		// MessageFormat from grouping digits, as in "1,234".
		if (text.equals('!' + key + '!')) {
			text = MessageFormat.format(Messages.getString(KEY_PREFIX + "unknown"), //$NON-NLS-1$
					new Object[] { Integer.toString(errorCode) });
		}
		return text;
	}
}
