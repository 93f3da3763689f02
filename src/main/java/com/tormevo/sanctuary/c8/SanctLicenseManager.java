package com.tormevo.sanctuary.c8;

import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Interface implemented by licensing layer implementations.
 * 
 * 
 */
public interface SanctLicenseManager {
	/**
	 * No licensing server
	 */
	public static final int LSERVER_NONE = -1;

	/**
	 * Belise
	 */
	public static final int LSERVER_BELISE = 0;

	/**
	 * FlexLM server
	 */
	public static final int LSERVER_FLEXLM = 1;

	/**
	 * INVALID_LIC_TYPE
	 */
	public static final int LIC_TYPE_NONE = -1;

	/**
	 * FLOATING
	 */
	public static final int LIC_TYPE_FLOATING = 0;

	/**
	 * NAMED
	 */
	public static final int LIC_TYPE_NAMED = 1;

	/**
	 * ANY
	 */
	public static final int LIC_TYPE_ANY = 2;

	/**
	 * No deployment type
	 */
	public static final int DEPLOY_TYPE_NONE = 0;

	/**
	 * Deployment type version 1
	 */
	public static final int DEPLOY_TYPE_V1 = 1;

	/**
	 * Belise license server
	 */
	public static final String BELISE = "ELC";

	/**
	 * FlexLM server
	 */
	public static final String FLEXLM = "FLEXlm";

	/**
	 * Enum constant for user locking
	 */
	public final static int LOCK_USER = 1;

	/**
	 * Enum constant for user/node locking
	 */
	public final static int LOCK_USER_NODE = 4;

	/**
	 * Enum constant for node locking
	 */
	public final static int LOCK_NODE_HOST = 5;

	/**
	 * Enum constant for node locking
	 */
	public final static int LOCK_NODE_CUSTOM = 6;

	/**
	 * Support popup feature
	 */
	public final static int FEATURE_SPRT_POPUP = 1;

	/**
	 * A feature to return permanent enablements
	 */
	public final static int PERM_ENABLEMENT = 2;

	/**
	 * A feature to return temporary enablements
	 */
	public final static int TEMP_ENABLEMENT = 4;

	/**
	 * A feature to return addon enablements
	 */
	public final static int ADDON_ENABLEMENT = 8;

	/**
	 * Bitwise mask of support popup + temp enablements
	 */
	public final static int FEATURE_GENERAL = 5;

	/**
	 * A feature to return any enablements
	 */
	public final static int FEATURE_ALL = 15;

	/**
	 * Sets the flag to use strong file locking.
	 * 
	 * @param strongLocking
	 *            Whether to use strong file locking
	 */
	public void useStrongFileLocking(boolean strongLocking);

	/**
	 * Sets the flag to keep foreign info files.
	 * 
	 * @param keepForeign
	 *            Whether to use keep foreign files.
	 */
	public void keepForeignFiles(boolean keepForeign);

	/**
	 * Adds a listener to the manager
	 * 
	 * @param listener
	 *            The listener to add
	 * 
	 * @return True if the listener was added
	 */
	public boolean addListener(IProductChangeListener listener);

	/**
	 * Removes a listener
	 * 
	 * @param listener
	 *            The listener to remove
	 */
	public void removeListener(IProductChangeListener listener);

	/**
	 * Initializes a Sanctuary client with directory roots
	 * 
	 * @param info
	 *            Base info dir for the product
	 * @param keys
	 *            Base public keys directory
	 * @param read
	 *            Read-only data (Web info)
	 * @param write
	 *            Read/write data (Info files)
	 * @param provider
	 *            The encryption provider type
	 * @param lockType
	 *            The type of locking to employ (user, node, etc)
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public void init(File info, File keys, File read, File write, int provider, int lockType) throws SanctException;

	/**
	 * Initializes a Sanctuary client with directory roots
	 * 
	 * @param info
	 *            Base info dir for the product
	 * @param keys
	 *            Base public keys directory
	 * @param read
	 *            Read-only data (Web info)
	 * @param write
	 *            Read/write data (Info files)
	 * @param lockType
	 *            The type of locking to employ (user, node, etc)
	 * 
	 * @throws SanctException
	 */
	public void init(File info, File keys, File read, File write, int lockType) throws SanctException;

	/**
	 * Initializes a Sanctuary client with directory roots
	 * 
	 * @param info
	 *            Base info dir for the product
	 * @param keys
	 *            Base public keys directory
	 * @param read
	 *            Read-only data (Web info)
	 * @param write
	 *            Read/write data (Info files)
	 * @param scannableExtension
	 *            Extension to scan files for
	 * @param provider
	 *            The encryption provider type
	 * 
	 * @throws SanctException
	 */
	public void init(File info, File keys, File read, File write, String scannableExtension, int provider) throws SanctException;

	/**
	 * Initializes a Sanctuary client with directory roots and info file type
	 * 
	 * @param info
	 *            Base info dir for the product
	 * @param keys
	 *            Base public keys directory
	 * @param read
	 *            Read-only data (Web info)
	 * @param write
	 *            Read/write data (Info files)
	 * @param scannableExtension
	 *            Extension to scan files for
	 * 
	 * @throws SanctException
	 */
	public void init(File info, File keys, File read, File write, String scannableExtension) throws SanctException;

	/**
	 * Loads the system into memory
	 * 
	 * @throws SanctException
	 */
	public void load() throws SanctException;

	/**
	 * Returns true if there is a warning list
	 * 
	 * @return True if there are warnings
	 */
	public boolean warningsExist();

	/**
	 * Returns true if there is a warning list for a specific serial number
	 * 
	 * @param serial
	 *            The serial to check
	 * @return True if there are warnings
	 */
	public boolean warningsExist(int serial);

	/**
	 * Gets a list of warnings for system info.
	 * 
	 * @return The warnings that exist
	 */
	public List getWarnings();

	/**
	 * Gets a list of warnings for system info specific to a serial number
	 * 
	 * @param serno
	 *            The serial number
	 * 
	 * @return The warnings that exist
	 */
	public List getWarnings(int serno);

	/**
	 * Gets warnings for system info that need to be raised
	 * 
	 * @return The warnings that exist
	 */
	public List getHighRiskWarnings();

	/**
	 * Clears the manager's state
	 */
	public void clear();

	/**
	 * Returns a the lock type
	 * 
	 * @return The type of lock (user, node, etc)
	 */
	public int getLockType();

	/**
	 * Return the lock string depending on the lock type.
	 * 
	 * @return The lock depending on the lock type
	 */
	public String getLock();

	/**
	 * Returns true if this instance is node locked
	 * 
	 * @return True if node locked
	 */
	public boolean isNodeLocked();

	/**
	 * Returns true if this instance is user locked
	 * 
	 * @return True if user locked
	 */
	public boolean isUserLocked();

	/**
	 * Returns the host name of the locked node.
	 * 
	 * @return The host name/user name
	 */
	public String getHostName();

	/**
	 * Get the slip packages for currently running process
	 * 
	 * @return Slip packages as an array of LicensePackage objects
	 */
	public LicensePackage[] getSlipSet();

	/**
	 * Get the slip packages for currently running process, filtered by a
	 * particular serial number
	 * 
	 * @return Slip packages as an array of LicensePackage objects
	 */
	public LicensePackage[] getSlipSet(String serialNumber);

	/**
	 * Attempt to add the serial number to the scannable serial number list.
	 * 
	 * @param serialNumber
	 *            The serial number to add
	 * 
	 * @return The added serial number
	 */
	public SerialNumber putSerial(String serialNumber);

	/**
	 * Attempt to add the serial number to the scannable serial number list.
	 * 
	 * @param serialNumber
	 *            The serial number to add
	 * @param overrideAddOn
	 *            If this is an add-on, override the serial anyway
	 * 
	 * @return The added serial number
	 */
	public SerialNumber putSerial(String serialNumber, boolean overrideAddOn);

	/**
	 * Look up an error stored by the manager against a particular serial
	 * number.
	 * 
	 * @param serialNumber
	 *            The serial number to lookup an error for
	 * 
	 * @return An error code for the serial number
	 */
	public int getSerialError(String serialNumber);

	/**
	 * Set a serial error to invalidate a serial internally.
	 * 
	 * @param serialNumber
	 *            The serial number to set an error for
	 * @param error
	 *            The error code to use
	 */
	public void setSerialError(String serialNumber, int error);

	/**
	 * Returns true if the system considers the serial number valid
	 * 
	 * @param serialNumber
	 *            The serial number to lookup
	 * 
	 * @return True if the serial number validated
	 * 
	 */
	public boolean isSerialValid(String serialNumber);

	/**
	 * Get the serial numbers for the currently running process.
	 * 
	 * @return Serial numbers as an array of SerialNumber objects.
	 */
	public SerialNumber[] getSerialSet();

	/**
	 * Returns a set of serial numbers that are not registered
	 * 
	 * @return The array of unregistered serials
	 */
	public SerialNumber[] getUnregisteredSerialSet();

	/**
	 * Creates a unregistered serial from the parameters.
	 * 
	 * @param productId
	 *            The product ID
	 * @param formId
	 *            The form ID
	 * 
	 * @return The unregistered serial
	 */
	public String getUnregisteredSerial(int productId, int formId);

	/**
	 * Get the registered serial numbers.
	 * 
	 * @return Serial numbers as an array of SerialNumber objects.
	 */
	public SerialNumber[] getRegisteredSerialSet();

	/**
	 * Returns a info object for the product id
	 * 
	 * @param productId
	 *            The product ID of the info object to be returned
	 * @param platformId
	 *            The platform ID of the info object to be returned
	 * 
	 * @return The info object for the product id
	 * 
	 */
	public Product getProductInfo(int productId, int platformId);

	/**
	 * Finds related elements, like add ons, for the product info passed.
	 * 
	 * @param pi
	 *            A host product to finalize
	 */
	public void finalizeProductInfo(Product pi);

	/**
	 * Loads a borrower, if one exists, into memory.
	 * 
	 * @param pi
	 *            The info for loading a borrower
	 * 
	 */
	public void loadBorrower(Product pi);

	/**
	 * Saves a borrower for the product info given.
	 * 
	 * @param pi
	 *            The info for saving a borrower
	 * 
	 */
	public void saveBorrower(Product pi);

	/**
	 * Finds related elements, like add ons, for the product info passed.
	 * 
	 * @param dir
	 *            Directory to use
	 * @param pi
	 *            A host product to finalize
	 */
	public void finalizeProductInfo(File dir, Product pi);

	/**
	 * Get Product AddOn info for host product ID flat list based on the host and features masks.
	 * 
	 * @param hostId
	 *            The host product ID to match to
	 * @param features
	 *            The features mask for selection
	 * @param includeAlreadyMappedInfo
	 *            True to include the info already mapped to the host found in
	 *            the currently registered licenses
	 * 
	 * @return An array of matching add-ons
	 */
	public Product[] getAddOnProductInfoSet(int hostId, int features, boolean includeAlreadyMappedInfo);

	/**
	 * Get Product AddOn info for a serial number
	 * 
	 * @param serialNumber
	 * 			  The serial number to look up
	 * 
	 * @return The add-on info
	 */
	public Product getAddOnProductInfo(String serialNumber);

	/**
	 * Import an Add-On info file and register it with the product.
	 * 
	 * @param infoFile
	 *            The info file to add to the product.
	 * @param flags
	 *            Flags indicating what controls add-on import
	 * 
	 * @return True if the add-on info was accepted
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public boolean importAddOn(File infoFile, int flags) throws SanctException;

	/**
	 * Import an Add-On info file and register it with the product.
	 * 
	 * @param infoFile
	 *            The info file to add to the product.
	 * 
	 * @return True if the add-on info was accepted
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public boolean importAddOn(File infoFile) throws SanctException;

	/**
	 * Imports all add on serial numbers in memory.
	 * 
	 */
	public void importAllAddOns();

	/**
	 * Returns the product info set
	 * 
	 * @return The list of products
	 */
	public Product[] getProductInfoSet();

	/**
	 * Returns the product set for this type of serial number
	 * 
	 * @param serialNumber
	 *            A serial number to lookup
	 * 
	 * @return The product list for a serial number
	 */
	public Product[] getProductInfoSet(String serialNumber);

	/**
	 * Returns a list of product info that are updateable
	 * 
	 * @return the updateable product informationas list
	 */
	public Product[] getUpdateableProductInfoSet();

	/**
	 * Sets the ILicenseUpdatePreferences object used for product info
	 * 
	 * @param lic
	 *            the new LicenseUpdatePreferences object
	 * 
	 */
	public void setLicenseUpdatePreferences(ILicenseUpdatePreferences lic);

	/**
	 * Returns the product set for this type of serial number
	 * 
	 * @param serialNumber
	 *            A serial number to lookup
	 * 
	 * @param excludeNonCommercial
	 *            True to exclude product info that has the non commercial flag
	 *            set
	 * 
	 * @return The product list for a serial number
	 */
	public Product[] getProductInfoSet(String serialNumber, boolean excludeNonCommercial);

	/**
	 * Returns the product set for a platform
	 * 
	 * @param platformId
	 *            The platform specification
	 * @param skipAltLabelDef
	 *            Whether to skip alt label definitions
	 * 
	 * @return The product list
	 */
	public Product[] getProductInfoSet(int platformId, boolean skipAltLabelDef);

	/**
	 * Returns the product set filtered matching the filter logic passed in
	 * 
	 * @param filter
	 *            Filter logic to apply to the product info set in the system
	 * 
	 * @return The filtered product list
	 */
	public Product[] getProductInfoSet(ILicenseFilter filter);

	/**
	 * Get the temporary product info objects
	 * 
	 * @return Product info objects as an array
	 */
	public Product[] getTempProductInfoSet();

	/**
	 * Returns the product info count.
	 * 
	 * @param filterTempInfo 
	 * 			Whether to filter temporary info
	 * 
	 * @return The product info set count
	 */
	public int getProductInfoCount(boolean filterTempInfo);

	/**
	 * Return a set of temporary product info objects that match the criteria passed
	 * 
	 * @param hostProductId Host product ID
	 * @param hostSkuId Host sku ID
	 * 
	 * @return Product info objects as an array
	 */
	public Product[] getTempProductInfoSet(int hostProductId, int hostSkuId);

	/**
	 * Return a set of temporary product info objects that match the criteria
	 * passed
	 * 
	 * @param hostProductId
	 *            Host product ID
	 * @param hostSkuId
	 *            Host sku ID
	 * @param autoImport
	 *            The Product autoImport flag to search against
	 * 
	 * @return Product info objects as an array
	 */
	public Product[] getTempProductInfoSet(int hostProductId, int hostSkuId, boolean autoImport);

	/**
	 * Removes a serial number from the map.
	 * 
	 * @param serialNumber
	 *            The serial number to remove
	 * @param write
	 *            Whether the map should be written back out
	 * 
	 * @return True if the serial number was successfully removed
	 * 
	 */
	public boolean removeSerial(String serialNumber, boolean write);

	/**
	 * Removes a serial number from the map.
	 * 
	 * @param serialNumber
	 *            The serial number to remove
	 * @param write
	 *            Whether the map should be written back out
	 * @param destroyInfo
	 *            Whether to also destroy the matching register file
	 * 
	 * @return True if the serial number was successfully removed
	 * 
	 */
	public boolean removeSerial(String serialNumber, boolean write, boolean destroyInfo);

	/**
	 * Removes a serial number from the map.
	 * 
	 * @param serno
	 *            The serial number to remove
	 * 
	 * @return True if the serial number was successfully removed
	 * 
	 */
	public boolean removeSerial(String serno);

	/**
	 * Removes a product info from the list.
	 * 
	 * @param pi
	 *            The product info to remove
	 * @param purge
	 *            Whether the map should be destroyed if empty
	 * 
	 * @return True if the product info was successfully removed
	 * 
	 */
	public boolean removeProductInfo(Product pi, boolean purge);

	/**
	 * Determine if the serial is registered
	 * 
	 * @param serial
	 *            The serial number to check
	 * 
	 * @return True if the serial is registered
	 * 
	 */
	public boolean isRegistered(SerialNumber serial);

	/**
	 * Returns true if there is a serial in the map that is unregistered
	 * 
	 * @return True if unregistered serials exist
	 */
	public boolean anyUnregistered();

	/**
	 * Forces a reread of the elements of the Manager.
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public void read() throws SanctException;

	/**
	 * Sychronize the Manager
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public void synch() throws SanctException;

	/**
	 * Import slip license file
	 * 
	 * @param slip
	 *            The slip file that needs to be imported
	 * @param isTemp
	 *            True if we are importing this slip for a temporary activation
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public void importSlip(File slip, boolean isTemp) throws SanctException;

	/**
	 * Import slip license file
	 * 
	 * @param slip
	 *            The slip file that needs to be imported
	 * @param isTemp
	 *            True if we are importing this slip for a temporary activation
	 * @param licenseRoll
	 *            License roll flag
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public void importSlip(File slip, boolean isTemp, boolean licenseRoll) throws SanctException;

	/**
	 * Import a slip from its encoded form
	 * 
	 * @param encoded
	 *            The slip file that needs to be imported
	 * @param isTemp
	 *            True if we are importing this slip for a temporary activation
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public void importSlip(String encoded, boolean isTemp) throws SanctException;

	/**
	 * Import slip license file
	 * 
	 * @param slip
	 *            The slip data object
	 * @param isTemp
	 *            True if we are importing this slip for a temporary activation
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public void importSlip(LicensePackage slip, boolean isTemp) throws SanctException;

	/**
	 * Writes a slip out to the file system
	 * 
	 * @param slip
	 *            The slip to write
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public void writeSlipToFile(LicensePackage slip) throws SanctException;

	/**
	 * Writes a slip out to the file system from its encoded form
	 * 
	 * @param encoded
	 *            The encoded slip
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public void writeSlipToFile(String encoded) throws SanctException;

	/**
	 * Returns true if product info is currently active
	 * 
	 * @param pinfo
	 *            Info object to query
	 * 
	 * @return True if the info is active
	 */
	public boolean isActive(Product pinfo);

	/**
	 * Returns the home directory.
	 * 
	 * @return The home dir
	 */
	public File getRootDir();

	/**
	 * Returns the default directory.
	 * 
	 * @return The default dir
	 */
	public File getDefaultDir();

	/**
	 * Returns the info directory.
	 * 
	 * @return The info dir
	 */
	public File getInfoDir();

	/**
	 * Return the slip import directory.
	 * 
	 * @return The slip import directory
	 */
	public File getSlipImportDir();

	/**
	 * Returns true if there is any info on the users box
	 * 
	 * @return True if info files exist
	 */
	public boolean infoFileExists();

	/**
	 * Set information about the registrant
	 * 
	 * @param r
	 *            Registrant object
	 */
	public void setUserInfo(Registrant r);

	/**
	 * Retrieve the user info as a registrant object
	 * 
	 * @return Object
	 */
	public Registrant getUserInfo();

	/**
	 * Return a session id
	 * 
	 * @return Session id
	 */
	public int getSessionId();

	/**
	 * Return a registration key
	 * 
	 * @return Registration key
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public int getRegistrationKey() throws SanctException;

	/**
	 * Return a span helper
	 * 
	 * @return The helper
	 */
	public Span getSpanHelper();

	/**
	 * Creates and return a manual network license for a product
	 * 
	 * @param pi
	 *            The product to create the license for
	 * 
	 * @return A manual license
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public NetworkedLicense createManualLicense(Product pi) throws SanctException;

	/**
	 * Creates a license object.
	 * 
	 * @param pi
	 *            Product info to create a license for
	 * @param active
	 *            Active listener for licenses of this type
	 * @param feedBackOnlyMode
	 *            True to use feedback only on some operations
	 * 
	 * @return The license object
	 * 
	 * @throws SanctException
	 *             On error
	 */
	public NetworkedLicense createLicense(Product pi, EventHandler active, boolean feedBackOnlyMode) throws SanctException;

	/**
	 * Returns an error string given an error code
	 * 
	 * @param error
	 *            The error code to look up
	 * 
	 * @return The error code as a string
	 */
	public String getNetworkedErrorMsg(int error);

	/**
	 * Launches a registration wizard
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 * @param parent
	 *            The parent frame
	 * @param wizardPageClass
	 *            The wizard Page Class
	 * @param splashImage
	 *            The icon on the left
	 * 
	 * @return success or failure
	 */
	public boolean launchWizard(int productId, int skuId, Frame parent, Class wizardPageClass, String splashImage);

	/**
	 * Launches a registration wizard
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 * @param parent
	 *            The parent frame
	 * @param wizardPageClass
	 *            The wizard Page Class
	 * @param splashImage
	 *            The icon on the left
	 * @param forcedPlaformId
	 *            The forced platform ID
	 * 
	 * @return success or failure
	 */
	public boolean launchWizard(int productId, int skuId, Frame parent, Class wizardPageClass, String splashImage, String forcedPlaformId);

	/**
	 * Launches a registration wizard
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 * @param parent
	 *            The parent frame
	 * @param wizardImage
	 *            The wizard image
	 * @param splashImage
	 *            The icon on the left
	 * 
	 * @return success or failure
	 */
	public boolean launchWizard(int productId, int skuId, Frame parent, Image wizardImage, String splashImage);

	/**
	 * Launches the info editor
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 * @param parent
	 *            The parent frame
	 * @param wizardPageClass
	 *            The wizard Page Class
	 * @param splashImage
	 *            The icon on the left
	 */
	public void launchInfoEditor(int productId, int skuId, Frame parent, Class wizardPageClass, String splashImage);

	/**
	 * Launches the info editor
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 * @param parent
	 *            The parent frame
	 * @param wizardPageClass
	 *            The wizard Page Class
	 * @param splashImage
	 *            The icon on the left
	 * @param platformId
	 *            The current platform id for which the serial belongs to
	 */
	public void launchInfoEditor(int productId, int skuId, Frame parent, Class wizardPageClass, String splashImage, int platformId);

	/**
	 * Launches the info editor
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 * @param parent
	 *            The parent frame
	 * @param wizardPageClass
	 *            The wizard Page Class
	 * @param splashImage
	 *            The icon on the left
	 * @param forcedPlaformId
	 *            The forced platform ID
	 */
	public void launchInfoEditor(int productId, int skuId, Frame parent, Class wizardPageClass, String splashImage, String forcedPlaformId);

	/**
	 * Launches the info editor
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 * @param parent
	 *            The parent frame
	 * @param wizardPageClass
	 *            The wizard Page Class
	 * @param splashImage
	 *            The icon on the left
	 * @param forcedPlatformId
	 *            The forced platform ID
	 * @param platformId
	 *            The current platform id for which the serial belongs to
	 */
	public void launchInfoEditor(int productId, int skuId, Frame parent, Class wizardPageClass, String splashImage, String forcedPlatformId, int platformId);

	/**
	 * Launches the info editor
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 * @param parent
	 *            The parent frame
	 * @param wizardImage
	 *            The wizard image
	 * @param splashImage
	 *            The icon on the left
	 */
	public void launchInfoEditor(int productId, int skuId, Frame parent, Image wizardImage, String splashImage);

	/**
	 * Launches the info editor
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 * @param parent
	 *            The parent frame
	 * @param wizardImage
	 *            The wizard image
	 * @param splashImage
	 *            The icon on the left
	 * @param platformId id of the platform the product/sku is desired for.
	 */
	public void launchInfoEditor(int productId, int skuId, Frame parent, Image wizardImage, String splashImage, int platformId);

	/**
	 * Launches the text wizard to be used to talk to the user.
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 */
	public void launchTextWizard(int productId, int skuId);

	/**
	 * Return the instructions for the text wizard
	 * 
	 * @param productId
	 *            The product Id
	 * 
	 * @return The instructions
	 */
	public String getTextWizardInstructions(int productId);

	/**
	 * Asks the next question of the text wizard
	 * 
	 * @param productId
	 *            The product Id
	 * @param skuId
	 *            The sku Id
	 * @param answer
	 *            The current answer to the question
	 * @param wasValid
	 *            Whether the current answer was valid
	 */
	public boolean askTextWizardQuestion(String productId, String skuId, String answer, Boolean wasValid);

	/**
	 * Register local
	 * 
	 * @param firstName
	 *            First name
	 * @param lastName
	 *            Last name
	 * @param company
	 *            Company
	 * @param address
	 *            Address
	 * @param city
	 *            City
	 * @param state
	 *            State
	 * @param country
	 *            Country
	 * @param zip
	 *            The zip code
	 * @param email
	 *            The email address
	 * 
	 * @return The registration result
	 */
	public Vector registerLocal(String firstName, String lastName, String company, String address, String city, String state, String country, String zip, String email);

	/**
	 * Register remote
	 * 
	 * @param firstName
	 *            First name
	 * @param lastName
	 *            Last name
	 * @param company
	 *            Company
	 * @param address
	 *            Address
	 * @param city
	 *            City
	 * @param state
	 *            State
	 * @param country
	 *            Country
	 * @param zip
	 *            The zip code
	 * @param email
	 *            The email address
	 * @param sessionId
	 *            The session id
	 * 
	 * @return The registration result
	 */
	public Vector registerRemote(String firstName, String lastName, String company, String address, String city, String state, String country, String zip, String email, int sessionId);

	/**
	 * Updates subscription to support enterprise deployment
	 * 
	 * @param deployedElement
	 *            Element requesting new license or check new expiry date
	 * @param actionId
	 *            Action to be taken on the subscription
	 * @param deploymentType
	 *            A new deployment type name
	 * @param deploymentVersion
	 *            Subscription version
	 * 
	 * @return The update result
	 */
	public int updateDeployment(Product deployedElement, long actionId, String deploymentType, String deploymentVersion);

	/**
	 * Returns the filtered product set
	 * 
	 * @return The filtered product list
	 */
	public Product[] getProductInfoSetFiltered();

	/**
	 * Configure license silent activation
	 * 
	 * @param useDelay
	 *            Whether to use a delay
	 * @param renewalListener
	 *            The handler for the renewal
	 * @param renewalData
	 *            Additional configuration data
	 * @param productList
	 *            The set of product ids to use for silent activation.
	 */
	public void configSilentActivation(boolean useDelay, ILicenseRenewalListener renewalListener, ILicenseRenewalPreferences renewalData, Set<Integer> productList);

	/**
	 * Compares two product info objects
	 * 
	 * @param a
	 *            Product info A to compare
	 * @param b
	 *            Product info B to compare
	 * 
	 * @return The comparison result
	 */
	public int compareProducts(Product a, Product b);

}
