/*
 * Renews license slips by turning renewal profiles into a request, encoding it, posting it to an
 * HTTP serial service and parsing the reply into a response. Each slip returned is imported into
 * the license manager and written to a file named after the matching profile, the server's file
 * name, or a generated name. Failures are recorded as errors on the response under the key global
 * rather than thrown to the caller.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.IESlipRenewalClient;
import com.tormevo.sanctuary.c8.IESlipRenewalLicense;
import com.tormevo.sanctuary.c8.IESlipRenewalProfile;
import com.tormevo.sanctuary.c8.IESlipRenewalRequest;
import com.tormevo.sanctuary.c8.IESlipRenewalResponse;
import com.tormevo.sanctuary.c8.ILicenseRenewalState;
import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.srs.util.PropertiesEncoderDecoder;
import com.tormevo.sanctuary.srs.v8.common.RegData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 **************************************************************************************************
 * Implements the actual work of contacting the Server and renewing certificates.
 */

public class ESlipRenewalClient implements IESlipRenewalClient
{
	/**
	 * The host comes from the sanctuary.server system property, falling back to a built-in
	 * default, and is read once at class load.
	 */
	private static final String LICENSE_HOST  = System.getProperty( "sanctuary.server", "licensing.vendor.example" ); //$NON-NLS-1$ //$NON-NLS-2$
	private static final String SERIAL_SERVICE_URL = "http://" + LICENSE_HOST + "/srs6/serialservice";
	private static final MessageFormat CANT_CONNECT_FORMAT = new MessageFormat( Messages.getString( "ESlipRenewalClient.CANT_CONNECT" ) );
	private static final MessageFormat ERROR_CODE_FORMAT   = new MessageFormat( Messages.getString( "ESlipRenewalClient.ERRORCODE_MESSAGE" ) );
	/**
	 * Passed to retryHandler; see the count rule there.
	 */
	private static final int           DEFAULT_RETRIES     = 1;

	public IESlipRenewalResponse renew( Collection<IESlipRenewalProfile> profiles, SanctLicenseManager manager )
	{
		IESlipRenewalRequest request  = null;
		IESlipRenewalResponse response = null;
		try {
			// An empty profile collection yields an empty response with neither a request nor
			// errors attached.
			if (profiles.isEmpty()) return createEmptyResponse();
			if (manager == null) 
			{
				response = createEmptyResponse();
				addErrorTo( response, RegData.ERROR_NO_LICENSE_MANAGER_CODE, new Exception( ERROR_NO_LICENSE_MANAGER ), 
										"global" );
				return response;
			}
			// A nonzero error code from building the request stops before any network call and is
			// copied to the response.
			request = IESlipRenewalRequest.LicenseUpdateRequestFactory.newRequest( "I", manager.getSessionId(), profiles );
			if ( request.getErrorCode() != 0 )
			{
				response = createEmptyResponse();
				response.setRequest( request );
				addErrorTo( response, request.getErrorCode(), null, "global" );
				return response;
			}
			// An IOException from the post, including a non-200 status, lands in the IOException
			// branch below with the cannot-connect message.
			String responseString = postToServer( PropertiesEncoderDecoder.encode( request ), RegData.TRIGGER_ACTION_RENEW_ESLIPS );
			response = IESlipRenewalResponse.ESlipRenewalResponseFactory.newESlipRenewalResponse( responseString );
			response.setRequest( request );
			
			// Slips are imported only when the server reported no global error.
			if ( response.getError( "global" ) == null ) //so far so good!
			{
				//map the non-temporary profiles to their slip file names
				HashMap<String,String> fileNames = new HashMap<String,String>();
				// Temporary profiles are left out, so their renewed slips take the server's file
				// name or a generated one.
				for (IESlipRenewalProfile srp : profiles)
					if (!srp.isTemporary()) fileNames.put( srp.getSuiteIdentifier(), srp.getFileName() );
				
				Collection<IESlipRenewalLicense> renewedLicenses = response.getLicenses();
				for (IESlipRenewalLicense renewedLicense : renewedLicenses)
				{
					String licenseBits = renewedLicense.getLicenseBits();
					if (licenseBits != null)
					{
						SignedSlip signedSlip = new SignedSlip( licenseBits );
						String filename = fileNames.get( renewedLicense.getSuiteIdentifier() );
						// The server's name is cut to its last path part, so dir/a.slip becomes
						// a.slip; if that is unusable, a name made of a dot, the current
						// millisecond time and .slip is used.
						if ( filename == null ) filename = baseName( renewedLicense.getFileName() );
						if ( filename == null ) filename = "." + System.currentTimeMillis() + ".slip"; //$NON-NLS-1$ //$NON-NLS-2$
						signedSlip.setFileName( filename );
						// An import failure throws SanctException, which abandons the remaining
						// licenses and replaces the response with one carrying error 5.
						refreshLM( manager, signedSlip );
					}
				}
			}
		} catch (IOException e) {
			response = createEmptyResponse();
			response.setRequest( request );
			addErrorTo( response, RegData.ERROR_CANT_CONNECT, e, "global" );
		} catch (SanctException e) {
			response = createEmptyResponse();
			response.setRequest( request );
			addErrorTo( response, 5, e, "global" );
		} catch (Exception e) {
			response = createEmptyResponse();
			response.setRequest( request );
			addErrorTo( response, RegData.ERROR_UNKNOWN, e, "global" );
		}
		return response;
	}
	public IESlipRenewalResponse renew( ILicenseRenewalState state )
	{
		return renew( state.getLicenseRenewalProfiles(), state.getLicenseManager() );
	}
	
	/**
	 * The import comes before the write, so a slip the manager rejects is never written; a null
	 * manager makes this a no-op.
	 */
	public void refreshLM(SanctLicenseManager sanct, LicensePackage lic) throws SanctException {
		if (sanct == null) return;
		sanct.importSlip(lic, false);
		sanct.writeSlipToFile(lic);
	}
	
	private String postToServer(String encodedRequest, int serviceType) throws IOException
	{
		HttpClient client = new HttpClient();
		PostMethod slipPoster = new PostMethod(SERIAL_SERVICE_URL);
		
		// The form carries the service type as st and the encoded request as sec5.
		NameValuePair[] postData = new NameValuePair[2];
		postData[0] = new NameValuePair("st",Integer.toString(serviceType)); //$NON-NLS-1$
		postData[1] = new NameValuePair("sec5",encodedRequest); //$NON-NLS-1$
		slipPoster.getParams().setParameter( "http.method.retry-handler", retryHandler( DEFAULT_RETRIES ) ); //$NON-NLS-1$
		slipPoster.setRequestBody(postData);

		int status = client.executeMethod(slipPoster);
		// Any status other than 200 becomes an IOException carrying the server's status text.
		if (status != HttpStatus.SC_OK)
		{
			throw new IOException( Messages.getString("CONNECTION_FAILED") + slipPoster.getStatusText() ); //$NON-NLS-1$
		} else {
			BufferedReader rd = new BufferedReader(new InputStreamReader(slipPoster.getResponseBodyAsStream()));
			try {
				StringBuffer response = new StringBuffer();
				String line;
				// Lines are joined without their line breaks.
				while((line = rd.readLine()) != null){
					response.append(line);
				}

				return response.toString();
			} finally {
				rd.close();
			}
		}

	}

	private static String baseName( String name )
	{
		if ( name == null ) return null;
		// The last slash, backslash or colon marks the end of the path, so C:\x\a.slip gives
		// a.slip; a name with none of them is kept whole, and an empty result, . or .. becomes
		// null.
		int sep = Math.max( name.lastIndexOf( '/' ), Math.max( name.lastIndexOf( '\\' ), name.lastIndexOf( ':' ) ) );
		String base = name.substring( sep + 1 );
		return ( base.length() == 0 || base.equals( "." ) || base.equals( ".." ) ) ? null : base; //$NON-NLS-1$ //$NON-NLS-2$
	}

	private IESlipRenewalResponse createEmptyResponse()
	{
		try {
			return IESlipRenewalResponse.ESlipRenewalResponseFactory.newESlipRenewalResponse();
		} catch (SanctException e) {
			e.printStackTrace();
			// A null response makes addErrorTo return early, so nothing is recorded on it.
			return null;
		}
	}

	private void addErrorTo(IESlipRenewalResponse response, int rc, Exception e, String globalKey)
	{
		if ( response == null ) return; //no point trying
		StringBuffer msg = new StringBuffer();
		// An IOException gets the cannot-connect text naming the host, another exception its own
		// message, and no exception the error-code text built from rc.
		if (e != null)
			if (e instanceof IOException) msg.append( CANT_CONNECT_FORMAT.format( new String[] { LICENSE_HOST } ) );
			else msg.append( e.getMessage() );
		else msg.append( ERROR_CODE_FORMAT.format( new String[] { Integer.toString( rc ) } ) );
		SlipRenewalError error = new SlipRenewalError( e, msg.toString(), rc, globalKey );
		response.addError( error );
	}
	
	private HttpMethodRetryHandler retryHandler( final int maxRetries )
	{
		return new HttpMethodRetryHandler() {
			public boolean retryMethod( HttpMethod method, IOException e, int executionCount )
			{
				// Stops once the execution count reaches maxRetries, so with the default of 1 a
				// failure reported with count 1 is not retried; below the limit a missing response
				// is retried, and other errors only if the request was never sent.
				if ( executionCount >= maxRetries )
					return false;
				if ( e instanceof org.apache.commons.httpclient.NoHttpResponseException )
					return true;
				return !method.isRequestSent();
			}
		};
	}
}
