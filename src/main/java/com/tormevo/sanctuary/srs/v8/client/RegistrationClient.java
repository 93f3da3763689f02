/*
 * Sends one registration round to the serial service and reads its answer. Callers set the
 * optional account, contact data, mode and session id, then call send with the serial items and
 * pass the text it returns to checkResponse. After that they read getSlips or getLicenseText,
 * which both use the answer field that checkResponse filled. Each failure stores an error code and
 * message for getErrorCode and getErrorMessage.
 */
package com.tormevo.sanctuary.srs.v8.client;

import com.tormevo.sanctuary.lm.mgr.SignedSlip;
import com.tormevo.sanctuary.lm.util.RegistrationInfo;
import com.tormevo.sanctuary.srs.util.PropertiesEncoderDecoder;
import com.tormevo.sanctuary.srs.v8.common.RegData;
import com.tormevo.sanctuary.srs.v8.common.RegistrationRequest;
import com.tormevo.sanctuary.srs.v8.common.SerialRequestItem;
import com.tormevo.sanctuary.util.Transformer;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Registers serial numbers online: posts the request to the serial service of the licensing host
 * (the system property sanctuary.server, as for the renewal client) and reads the answer, which
 * holds success, error, message and the slips sent back (slipcount, slip&lt;i&gt;).
 */
public class RegistrationClient {

	private static final String DEFAULT_HOST = "licensing.vendor.example"; //$NON-NLS-1$
	private static final String SERVICE_PATH = "/srs6/serialservice"; //$NON-NLS-1$
	private static final String PARM_DB_INFO_URL = "dbinfourl"; //$NON-NLS-1$
	/**
	 * Milliseconds, used both for connecting and for waiting on socket reads.
	 */
	private static final int TIMEOUT = 30000;

	private RegistrationInfo registrationInfo;
	private RegistrationRequest request;
	/**
	 * Posted as the service type, and stays registration unless setMode is called.
	 */
	private int mode = RegData.REG_TYPE_REGISTER;
	private int sessionId;
	private int errorCode;
	private String errorMessage;
	/**
	 * The decoded answer of the last checkResponse; it is null before that call or after a failed
	 * decode.
	 */
	private Properties answer;

	public void setRegistrationInfo(RegistrationInfo info) {
		registrationInfo = info;
	}

	/**
	 * @param mode
	 *            the service type, one of the RegData.REG_TYPE_* values
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public void setRequest(RegistrationRequest request) {
		this.request = request;
	}

	/**
	 * @return the service's answer, or null when it cannot be had (see getErrorCode and
	 *         getErrorMessage)
	 */
	public String send(SerialRequestItem[] items) {
		Properties props = new Properties();
		props.setProperty(RegData.PARM_BLOCK_VERSION, RegData.BLOCK_VERSION);
		props.setProperty(RegData.PARM_FORMAT_VER, RegData.PARM_FORMAT_VER_VALUE);
		props.setProperty(RegData.PARM_SESSION_LOCK, Integer.toString(sessionId));
		if (request != null) {
			put(props, RegData.PARAM_USERNAME, request.getUserName());
			put(props, RegData.PARAM_PASSWORD, request.getPassword());
			put(props, RegData.PARAM_EMAIL, request.getEmail());
		}
		// Serial keys are numbered from 0: two items give a count of "2" and the keys
		// PARM_SERIAL_NUMBER plus "0" and "1", each with its PARM_AUTH_KEY twin. A null serial or
		// companion is left out, but the count still includes its item.
		props.setProperty(RegData.PARM_SERIAL_COUNT, Integer.toString(items.length));
		for (int i = 0; i < items.length; i++) {
			put(props, RegData.PARM_SERIAL_NUMBER + i, items[i].getSerial());
			put(props, RegData.PARM_AUTH_KEY + i, items[i].getCompSerial());
		}
		if (registrationInfo != null) {
			put(props, RegData.PARM_CONTACT_COMPANY, registrationInfo.getOrgName());
			put(props, RegData.PARM_CONTACT_FIRSTNAME, registrationInfo.getContactName());
			put(props, RegData.PARM_CONTACT_COUNTRY, registrationInfo.getCountry());
			put(props, PARM_DB_INFO_URL, registrationInfo.getDbInfoURL());
		}
		// The sanctuary.server system property overrides the host, while the path stays fixed and
		// the scheme is plain http.
		String host = System.getProperty("sanctuary.server", DEFAULT_HOST); //$NON-NLS-1$
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT);
		client.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT);
		PostMethod post = new PostMethod("http://" + host + SERVICE_PATH); //$NON-NLS-1$
		// Zero retries, so a post that fails is not sent again and send reports it once.
		post.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(0, false)); //$NON-NLS-1$
		// The body has only two form fields: the mode, and every other property encoded together
		// by PropertiesEncoderDecoder.
		post.setRequestBody(new NameValuePair[] {
				new NameValuePair(RegData.PARAM_SERVICE_TYPE, Integer.toString(mode)),
				new NameValuePair(RegData.PARM_SECURE, PropertiesEncoderDecoder.encode(props)) });
		try {
			int status = client.executeMethod(post);
			// Any status but 200 counts as a server error, and the message names the host and the
			// status line.
			if (status != HttpStatus.SC_OK) {
				setError(RegData.ERROR_SERVER, MessageFormat.format(Messages.getString("RegistrationClient.SERVER_ERROR"), //$NON-NLS-1$
						new Object[] { host, post.getStatusLine().toString() }));
				return null;
			}
			return post.getResponseBodyAsString();
		} catch (IOException e) {
			setError(RegData.ERROR_CANT_CONNECT, MessageFormat.format(Messages.getString("RegistrationClient.CANT_CONNECT"), //$NON-NLS-1$
					new Object[] { host }));
			return null;
		} finally {
			// Runs on every path, so the connection is released after errors too.
			post.releaseConnection();
		}
	}

	/**
	 * Reads the answer that send returned.
	 * 
	 * @return whether the service registered the serial numbers
	 */
	public boolean checkResponse(String response) {
		try {
			answer = PropertiesEncoderDecoder.decode(response);
		} catch (IOException e) {
			answer = null;
			setError(RegData.ERROR_STREAMING_ERROR, Messages.getString("RegistrationClient.BAD_ANSWER")); //$NON-NLS-1$
			return false;
		}
		// Through the Transformer defaults, a missing success value reads as false and a missing
		// or non-numeric error value as 0.
		boolean success = Transformer.parseBool(answer.getProperty(RegData.PARM_SUCCESS));
		errorCode = Transformer.parseInt(answer.getProperty(RegData.PARM_ERROR));
		// A failure that names no error code becomes ERROR_UNKNOWN, so a failed answer never
		// reports ERROR_NONE. An answer with success true but an error code set still returns
		// false.
		if (!success && errorCode == RegData.ERROR_NONE) {
			errorCode = RegData.ERROR_UNKNOWN;
		}
		errorMessage = answer.getProperty(RegData.PARM_MESSAGE, ""); //$NON-NLS-1$
		return success && errorCode == RegData.ERROR_NONE;
	}

	/**
	 * @return the slips of the answer, or null when it holds none that can be read
	 */
	public SignedSlip[] getSlips() {
		String[] texts = getSlipTexts();
		if (texts == null) {
			return null;
		}
		// All or nothing: the first slip that SignedSlip cannot parse drops the whole result and
		// records a streaming error.
		SignedSlip[] slips = new SignedSlip[texts.length];
		for (int i = 0; i < texts.length; i++) {
			try {
				slips[i] = new SignedSlip(texts[i]);
			} catch (IOException e) {
				setError(RegData.ERROR_STREAMING_ERROR, Messages.getString("RegistrationClient.BAD_ANSWER")); //$NON-NLS-1$
				return null;
			}
		}
		return slips;
	}

	/**
	 * @return the slips of the answer as a reg*.txt file holds them, each between two tag lines
	 */
	public String getLicenseText() {
		String[] texts = getSlipTexts();
		if (texts == null) {
			// No slips gives empty text, but getSlipTexts has already recorded the NO_LICENSE
			// error.
			return ""; //$NON-NLS-1$
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < texts.length; i++) {
			buffer.append("-----BEGIN LICENSE-----\n").append(texts[i]).append("\n-----END LICENSE-----\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return buffer.toString();
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	private String[] getSlipTexts() {
		// No answer yet, a failed decode, or a slip count that is missing, non-numeric or not
		// positive all give null with the NO_LICENSE error.
		int count = answer == null ? 0 : Transformer.parseInt(answer.getProperty(RegData.PARM_SLIP_COUNT), 0);
		if (count <= 0) {
			setError(RegData.ERROR_UNKNOWN, Messages.getString("RegistrationClient.NO_LICENSE")); //$NON-NLS-1$
			return null;
		}
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			// Keys run from PARM_SLIP_NUM plus 0 up to count minus 1, and a missing slip becomes
			// empty text rather than null.
			texts[i] = answer.getProperty(RegData.PARM_SLIP_NUM + i, ""); //$NON-NLS-1$
		}
		return texts;
	}

	private void setError(int code, String message) {
		errorCode = code;
		errorMessage = message;
	}

	/**
	 * Properties rejects null values, so absent request or contact fields are left out.
	 */
	private static void put(Properties props, String key, String value) {
		if (value != null) {
			props.setProperty(key, value);
		}
	}
}
