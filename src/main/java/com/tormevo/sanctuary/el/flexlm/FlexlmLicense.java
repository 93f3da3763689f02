/*
 * Adapts the flexlm License API to the NetworkedLicense contract. checkout builds a feature name
 * from the product and its sku, finds the license source either from a file path carried as a
 * product custom attribute or from the configured port and host, and checks out one seat. Library
 * failures are kept as the last exception and turned into the manager's numeric codes by
 * mapErrorCode, which getErrorCode and getErrorMessage also use. Listeners, borrowing, backup
 * servers and license ids are accepted here but have no effect.
 */
package com.tormevo.sanctuary.el.flexlm;

import com.tormevo.sanctuary.c8.INetworkedLicenseChangeListener;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.el.resources.ErrorMessageBundle;
import com.tormevo.sanctuary.el.ErrorTextHelper;
import com.tormevo.sanctuary.lm.mgr.OrderedProductInfo;
import com.macrovision.flexlm.FeatureSpecifier;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.License;

import java.util.ResourceBundle;

public class FlexlmLicense implements NetworkedLicense
{

	/**
	 * Set only when a one-seat checkout succeeds; heartbeat uses it to choose between a fresh
	 * checkout and a status check, and checkin clears it.
	 */
	private boolean licensed = false;
  public static final String LICENSE_FILE_NAME = "license.dat";
  public static final String FILE_PATH_KEY = "flex_filepath";
  /**
   * Shared by every instance, so getErrorMessage locks on it around lookups; the cast throws at
   * class initialisation if the named bundle is not an ErrorMessageBundle.
   */
  private static ErrorMessageBundle messages =(ErrorMessageBundle) ResourceBundle.getBundle("com.tormevo.sanctuary.el.flexlm.ErrorMsgResource");

  /**
   * Created on the first checkout that passes validation and then kept, so later checkouts check
   * it in and out again with the feature and path it was built with.
   */
  private License license;
  private FeatureSpecifier feature;
  private UserHostCredentials credentials;
  private String userName;
  private String coHostName;
  private OrderedProductInfo productInfo;
  /**
   * Most recent library failure; getErrorCode and getErrorMessage prefer it over lastErrorCode
   * until checkin clears it.
   */
  private FlexlmException lastException;
  private int lastErrorCode;
  private String host;
  private int port;

	public FlexlmLicense(Product product)
  {
    // The cast inside setProductInfo means a Product that is not an OrderedProductInfo throws
    // ClassCastException here.
    setProductInfo(product);

    // The checkout user defaults to the JVM's user.name property until setCoUserName replaces it.
    userName = System.getProperty("user.name", null);
	}

  
  /**
   * Listeners are not supported; always reports success.
   */
  public boolean addListener(INetworkedLicenseChangeListener listener)
  {
    return true;
  }

  public void removeListener(INetworkedLicenseChangeListener listener)
  {
  }
  
  public void setLicenseId(long licenseUid)
  {
  }
      
  public long getLicenseId() { return 0; }
  public void setImprintId(long imprintId) {}
  
  /**
   * Assign a new Product to this NetworkedLicense.
   */
  public synchronized void setProductInfo(Product productInfo)
  {
    this.productInfo = (OrderedProductInfo)productInfo;
  }

  /**
   * Retrieve the Product associated with this NetworkedLicense.
   * 
   * @return NetworkedLicense the associated Product implementation
   */
  public Product getProductInfo()
  {
    return productInfo;
  }

  /**
   * Impact the contents of this LicenseImplementation based on the supplied Product
   */
  public int refresh(Product product)
  {
    setProductInfo(product);

    return 0;
  }

	public void setHost(String host)
  {
    this.host = host;
  }

	public void setPort(int port)
  {
    this.port = port;
  }

	public void setBackup(String backupHost, int backupPort)
  {
    // only the primary server is used
  }
  
	/**
	 * Translates a flexlm major error into the manager's codes: 0 stays 0, each listed negative
	 * value falls into one group, and any unlisted value, such as -99, becomes 12; for example -50
	 * yields 5 and -22 yields 6.
	 */
	private int mapErrorCode(int flexError) {
		int errorCode = 12;
		switch (flexError) {
		case 0:
			
			errorCode = 0;
			break;
			
		case -526:
		case -516:
		case -510:
		case -509:
		case -508:
		case -507:
		case -505:
		case -504:
		case -503:
		case -502:
		case -501:
		case -500:
		case -114:
		case -82:
		case -77:
		case -30:
		case -13:
		case -11:
		case -8:
		case -2:
		case -1:
			errorCode = 1;
			break;
		case -523:
		case -511:
		case -37:
		case -35:
		case -31:
		case -26:
		case -24:
		case -4:
			errorCode = 3;
			break;
		case -87:
		case -33:
		case -25:
		case -21:
		case -18:
		case -10:
		case -5:
		case -3:
			errorCode = 2;
			break;
		case -84:
		case -39:
		case -38:
			errorCode = 9;
			break;
		case -61:
		case -16:
		case -12:
			errorCode = 7;
			break;
		case -60:
		case -59:
		case -57:
		case -52:
		case -36:
		case -23:
		case -20:
		case -15:
		case -7:
		case 4:
			errorCode = 4;
			break;
		case -50:
			errorCode = 5;
			break;
		case -22:
		case -17:
			errorCode = 6;
			break;
		case -14:
		case -9:
			errorCode = 8;
			break;
		}
		return errorCode;
	}
  
  /**
   * Sets the user name to be used for subsequent license checkouts.
   * 
   * @param name new user name
   */
  public synchronized void setCoUserName(String name) {
    userName = name;
  }
  
  /**
   * Sets the host name to be used for subsequent license checkouts.
   * 
   * @param name new host name
   */

  public synchronized void setCoHostName(String name) {
    coHostName = name;
  }
  
  /**
   * Returns the user name that was or will be used for the most recent or next
   * checkout.
   * 
   * @return name user name
   * @see #setCoUserName(String)
   */
  public synchronized String getCoUserName() {
    return userName;
  }
  
  
  /**
   * Returns the host name that was or will be used for the most recent or next
   * checkout.
   * 
   * @return name host name
   * @see #setCoHostName(String)
   */

  public synchronized String getCoHostName() {
    return coHostName;
  }
  
  public void setReAcquireable(boolean setting)
  {
  }

  public boolean isReAcquireable()
  {
    return false;
  }

  /**
   * Returns 4 when product or version is empty, a mapped flexlm code on a library failure, 12 on
   * any other exception, and 0 otherwise; a checkout call that returns false leaves the result at
   * 0 and licensed unchanged.
   */
  public synchronized int checkout()
  {
    int rc = 0;
    // string vars for product, version, attributes
    String prod = productInfo.getProduct();
    String ver = productInfo.getVersion();
    if ((prod == null || prod.length() == 0) || (ver == null || ver.length() == 0))
    {
    	rc = 4;
    	return rc;
    }
    // The feature name is the product, then an underscore and the sku when there is one, so
    // product edit with sku pro gives edit_pro.
    StringBuffer featureName = new StringBuffer(prod);
    String sku = productInfo.getSku();
    if (sku != null)
    {
      featureName.append('_');
      featureName.append(sku);
    }
    // HooksImpl sets this attribute to the absolute path of license.dat when that file sits in the
    // slip store's default directory.
    String filepath = productInfo.getCustomAttributeValue(FILE_PATH_KEY);
    // Without a file path the server spec is port@host, e.g. port 1234 with host srv gives
    // 1234@srv, while port 0 with no host gives @localhost.
    if (filepath == null)
    {
      StringBuffer buffer = new StringBuffer();
      if (port > 0)
      	buffer.append(port);

      buffer.append('@');
      buffer.append( host != null ? host: "localhost");
      filepath = buffer.toString();
    }

    // A seat from an earlier checkout is checked in first; a checkin failure is recorded but does
    // not stop the checkout below.
    if (license != null)
    {
      try
      {
        license.checkin();
      }
      catch (FlexlmException e)
      {
        recordException(e);
      }
    }

    if (license == null)
    {
      try
      {
        // Credentials take the current user and host names, so setCoUserName and setCoHostName
        // only affect checkouts that build a new License.
        credentials = new UserHostCredentials(userName, coHostName);
        feature = new FeatureSpecifier(featureName.toString(), ver);
        license = new License(feature, filepath, new LicenseCallback(), credentials);
        
        // turn off queuing of license requests
        license.setQueueMode(0);
      }
      catch (FlexlmException e)
      {
        rc = recordException(e);
      }
    }
    try
    {
      // check out a single license of the feature
      if (rc == 0)
			{
				if (license.checkout(1))
					licensed = true;
      }
    }
    catch (FlexlmException e)
    {
      rc = recordException(e);
    }
		catch (Exception e)
		{
			rc = 12;
		}
		
		return rc;
	}

	/**
	 * The imprintId and coHostName parameters are ignored; both borrow forms perform a normal
	 * checkout.
	 */
	public int borrow(long imprintId, String coHostName)
	{
		return checkout();
	}

  public synchronized int borrow(long leaseDue)
  {
    return checkout();
  }
  
  /**
   * When not licensed this does a full checkout; otherwise the credential status decides, 0 giving
   * 0, anything else 4, and any exception 12.
   */
  public synchronized int heartbeat()
  {
    int rc = 0;
    if (!licensed)
    {
      rc = checkout();
    }
    else
    {
      try
      {
        rc = (credentials.checkStatus() == 0) ? 
        0 : 4;
        // Stored so getErrorCode reports the heartbeat result when no library exception is
        // recorded.
        lastErrorCode = rc;
      }
      catch (Exception e)
			{
				rc = 12;
			}
    }

    return rc;
  }

  /**
   * Always returns 0 and swallows library failures; the License object is kept for the next
   * checkout to reuse.
   */
  public synchronized int checkin()
  {
    if (licensed && license != null)
    {
			try
      {
        license.checkin();
      }
			catch (Exception e)
			{
			}
    }

    lastException = null;

    licensed = false;

    return 0;
  }

	public int getBorrowingType()
	{
    return 0;
    }

  public long getBorrowingLimit()
  {
    return 0;
  }

  public long getBorrowingLeft()
  {
    return 0;
  }
  
  /**
   * Stores the failure and returns its mapped code, so callers set rc and make the error visible
   * through getErrorCode in one step.
   */
  private int recordException(FlexlmException fe)
  {
    lastException = fe;
    return getErrorCode();
  }

  public int getErrorCode()
  {
    if (lastException != null) 
    {
      int flexErr = lastException.getMajor();
      return mapErrorCode(flexErr);
    }
    else 
      return lastErrorCode;
		
  }

	public String getErrorMessage()
	{
	  // With no recorded exception, both the major and minor parts fall back to lastErrorCode.
	  int flexErr = lastException != null ? lastException.getMajor() : lastErrorCode;
		int flexExtErr = lastException != null ? lastException.getMinor() : lastErrorCode;
		String errMessage = null;

		synchronized(messages)
		{
			// Bundle keys are the negated major code, so a major of -15 looks up message 15; a
			// miss falls back to the generic text for the mapped code.
			errMessage = messages.getMessage(flexErr * -1);
		}

		if(errMessage == null)
			errMessage = ErrorTextHelper.getErrorText(mapErrorCode(flexErr));

	    // The result reads like text(srv:1234,-15,3) for host srv, port 1234, major -15 and minor
	    // 3; without a host the address part and its comma are left out.
	    StringBuilder hostAddress = new StringBuilder("");
    	if (host != null)
      	{
	      	hostAddress.append(host);
      	if (port > 0)
	        hostAddress.append(":").append(port);

	        hostAddress.append(",");
    }

		return errMessage+"("+hostAddress+flexErr+","+flexExtErr+")";

	}

  public void clearListeners() { }
	public void fireEvent(int notificationId, int licenseCount) { }
	public void resetBorrowingInfo() { }
}
