/*
 * Keeps the licenses of one host application in memory and persists part of them to an encrypted
 * license store, checked against a user or node lock. The store holds signed slips and their
 * product infos, serial numbers, per-product timer records, the stored lock names and the session
 * id. An init overload resolves the directories, opens the store and its file lock, and starts a
 * shutdown hook and a 15-minute timer thread. load then reads the store, imports slip files from
 * the import and default directories, checks the lock, expires temporary products and decides
 * whether activation failed. Imports pass through verifyLicensePackage and
 * addProductInfo/replaceProductInfo into productInfos, and listeners are notified of each change.
 * saveLicenses writes the store through write, keeps a backup copy only while timers exist, and
 * stores the same bytes as registry values through WinRegistryUtil.
 */
package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.EventHandler;
import com.tormevo.sanctuary.c8.ILicenseFilter;
import com.tormevo.sanctuary.c8.ILicenseRenewalListener;
import com.tormevo.sanctuary.c8.ILicenseRenewalPreferences;
import com.tormevo.sanctuary.c8.ILicenseUpdatePreferences;
import com.tormevo.sanctuary.c8.IProductChangeListener;
import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.NetworkedLicense;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductConfiguration;
import com.tormevo.sanctuary.c8.ProductKey;
import com.tormevo.sanctuary.c8.Registrant;
import com.tormevo.sanctuary.c8.SanctException;
import com.tormevo.sanctuary.c8.SanctLicenseManager;
import com.tormevo.sanctuary.c8.SanctWarning;
import com.tormevo.sanctuary.c8.SerialNumber;
import com.tormevo.sanctuary.c8.Span;
import com.tormevo.sanctuary.el.ErrorTextHelper;
import com.tormevo.sanctuary.lm.logging.Log;
import com.tormevo.sanctuary.lm.ui.InfoEditorDialog;
import com.tormevo.sanctuary.lm.ui.RegistrationDialog;
import com.tormevo.sanctuary.lm.ui.SanctuaryState;
import com.tormevo.sanctuary.lm.ui.TextWizard;
import com.tormevo.sanctuary.lm.sui.pt.ImageLoader;
import com.tormevo.sanctuary.lm.util.Data;
import com.tormevo.sanctuary.lm.util.LicenseFileLocator;
import com.tormevo.sanctuary.lm.util.RegistrationInfo;
import com.tormevo.sanctuary.lm.util.ReplaceExpression;
import com.tormevo.sanctuary.lm.util.WinRegistryUtil;
import com.tormevo.sanctuary.srs.v8.client.RegistrationClient;
import com.tormevo.sanctuary.srs.v8.common.PiKey;
import com.tormevo.sanctuary.srs.v8.common.RegistrationRequest;
import com.tormevo.sanctuary.srs.v8.common.SerialRequestItem;
import com.tormevo.sanctuary.util.FileLockFactory;
import com.tormevo.sanctuary.util.FileLockHandle;
import com.tormevo.sanctuary.util.SpanImpl;
import com.tormevo.sanctuary.util.Transformer;
import com.tormevo.sanctuary.util.FileUtil;

import java.awt.Frame;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Usable only after one of the init overloads has run: the no-argument constructor leaves
 * warnings, slips, serials, productInfos and the file lock null. Most mutators synchronize on this
 * instance. productInfos is a ConcurrentHashMap, so the timer thread and the unsynchronized
 * getters can iterate it while imports change it.
 */
public class SlipManager implements SanctLicenseManager {
	// ............................................................................
	private static final byte[] registryKeyA = 
	{ 21, 45, -111, 13, 69, 23, 58, -64, 2, -123 };
	private static final byte[] registryKeyB = 
	{ 4, -25, -122, 36, 67, 49, -33, -78, 0, 55 };

	/**
	 * LicensePackage objects accepted in this session, in import order. importSlip skips a package
	 * that is already contained here, so a slip found in both the import and the default directory
	 * is applied once.
	 */
	private Vector slips;
	private Collection productListeners;
	/**
	 * Maps each serial string to its Serial object. Only the unregistered ones are written to the
	 * store by writeState. Registered serials are rebuilt from their slips on the next load.
	 */
	private Hashtable serials;
	
	/**
	 * Keyed by PiKey(productId, skuId, randomKey). Several licenses of the same product and sku
	 * can coexist when their random keys differ, and findProductInfo then picks one with
	 * compareProducts.
	 */
	private Map<ProductKey, OrderedProductInfo> productInfos;
	
	/**
	 * Non-fatal SanctExceptions wrapped in WarningEntry with a level. Failed slip-file imports are
	 * stored as level 1. Failed saves and add-on imports are stored as level 2, the level
	 * getHighRiskWarnings returns.
	 */
	private List warnings;
	/**
	 * Error codes recorded per serial by callers through setSerialError. A serial that is not in
	 * the map reads back as 0.
	 */
	private Map<String, Integer> serialErrors = new HashMap<>();
	/**
	 * Add-on product infos keyed by serial number. The map is created on the first accepted
	 * add-on, so null means no add-on has been imported yet.
	 */
	private Map<String, Product> addOnProductInfos;
	/**
	 * ProductKeyTuple to LicenseRecord, loaded from and written back to the store. saveLicenses
	 * keeps the backup copy only while this map is non-empty.
	 */
	private Map productTimers;
	/**
	 * Random value in [0, 0xFFFFFF), with 0 meaning not generated yet. It is also handed out as
	 * the registration key, and slips that carry a non-zero session lock must match it.
	 */
	private int sessionId;
	// 1 - user locked
	// 5 - node locked
	// 6 - string locked
	private int lockType;
	/**
	 * Stored user lock, read from the text after '$' on the store's first line. checkUserLock
	 * compares it with the current user.
	 */
	private String userLockName;
	/**
	 * Stored node lock, read from the text after '^' on the store's first line. checkNodeLock
	 * compares it with the current node lock value.
	 */
	private String nodeLockName;
	/**
	 * Caller-supplied lock string used for lockType 6. It is set only after init has run, through
	 * setNodeLockName.
	 */
	private String hostLockName;
	private Registrant userInfo;
	/**
	 * The license store file chosen by LicenseFileLocator in initLicenseStore. The file lock and
	 * the registry copies are tied to its path.
	 */
	private File slipFile;
	private File infoDir;
	private File defaultDir;
	private File rootDir;
	/**
	 * Directory scanned first for slip files. It also receives archived add-ons, written slips and
	 * the backup copy of the store.
	 */
	private File slipImportDir;
	/**
	 * Cached result of infoDir.isDirectory() from initLicenseStore. read and saveLicenses refuse
	 * to work when it is false.
	 */
	boolean infoDirIsDirectory;
	private FileLockHandle fileLock;
	/**
	 * True when infoDir can be read and written. Once fileLock.acquire() returns -1 it becomes
	 * false for good, and later reads and saves skip the ownership checks.
	 */
	private boolean lockUsable;
	private boolean strongFileLocking = false;
	/**
	 * When true, recoverLicenses keeps the loaded state instead of clearing it and capturing the
	 * new lock, but it still throws.
	 */
	private boolean keepForeignFiles = false;
	/**
	 * Set to false while a fire method walks the listeners. During that time addListener and
	 * removeListener calls, including those made from a handler, are ignored.
	 */
	private boolean listenersEnabled = true;
	// set when the stored lock does not match the current one
	private boolean userMismatch;
	/**
	 * Set during load by lock mismatches, expired temporary products, failed verification or an
	 * empty product set. It drives activateProducts and the extra save at the end of loadLicenses.
	 */
	private boolean licenseCheckFailed;
	private boolean nodeLocked;
	/**
	 * Exception from reading the store, kept so that loading can continue to import slip files.
	 * failLoad rethrows it.
	 */
	private SanctException loadException;
	private SpanImpl span = new SpanImpl();
	private LicenseFileLocator backupLocator;
	/**
	 * Gates the product-added event in replaceProductInfo. recoverLicenses clears it while it
	 * reimports so that no add events fire.
	 */
	private boolean notifyListeners = true;
	/**
	 * Product id of the host application: 0 until init, and -1 from the overloads that take no
	 * product id. Only a value above 0 limits expiry enforcement to that product.
	 */
	private int hostProductId = 0;
	/**
	 * Counts consecutive read failures. A second failure while restoring from the backup ends read
	 * with 7004.
	 */
	private int failureCount = 0;
	private ILicenseUpdatePreferences licensePreferences;

	// ............................................................................
	public SlipManager() {
	}

	// ----------------------------------------------------------------------------
	public void useStrongFileLocking(boolean useStrong) {
		// Before init, fileLock is still null and the flag is applied later when initLicenseStore
		// creates the lock.
		strongFileLocking = useStrong;
		if (fileLock != null) {
			fileLock.setStrongLocking(strongFileLocking);
		}
	}

	// ----------------------------------------------------------------------------
	public void keepForeignFiles(boolean keepForeign) {
		keepForeignFiles = keepForeign;
	}

	/**
	 * Init.
	 * 
	 * @param infoDirectory the info directory
	 * @param rootDirectory the root directory
	 * @param defaultDirectory the default directory
	 * @param importDirectory the import directory
	 * @param lockType the lock type
	 * @param productId the product id
	 * 
	 * @throws SanctException the sanct exception
	 */
	public void init(File infoDirectory, File rootDirectory, 
			File defaultDirectory, File importDirectory, 
			int lockType, int productId) throws SanctException {
		// Order matters here. lockType must be set before isNodeLocked runs, and defaultDir must
		// be set before resolveSlipImportDir, because a node-locked manager falls back to
		// defaultDir.
		infoDir = infoDirectory;
		this.lockType = lockType;
		hostProductId = productId;
		nodeLocked = isNodeLocked();

		warnings = new ArrayList(5);
		setRootDir(rootDirectory);
		setDefaultDir(defaultDirectory);

		// Picks the preferred directory, or the user's home when it is missing and the manager is
		// user-locked, or defaultDir when it is node-locked, and creates it if needed.
		resolveSlipImportDir(importDirectory);

		// the import directory has to be usable
		if (slipImportDir == null || !slipImportDir.isDirectory()
				|| !slipImportDir.canRead() || !slipImportDir.canWrite()) {
			throw new SlipException(7030, slipImportDir);
		}
		
		// Opens the license store. A failure here throws before the collections below exist, so
		// the instance is left unusable.
		initLicenseStore();
		userInfo = new RegistrantImpl();
		slips = new Vector();
		serials = new Hashtable();
		productInfos = new ConcurrentHashMap<ProductKey, OrderedProductInfo>();
		productTimers = new HashMap();
		
		Runtime rt = Runtime.getRuntime();
		// Registered once per init call. The hook stops the timer thread first, so no chronometer
		// update races the final state. It then marks expired temporary products and saves the
		// store, and a SlipException from that save is dropped.
		rt.addShutdownHook(new Thread() {
			@Override
			public void run() {
				scheduler.shutdownNow();
				try {
					SlipManager.this.expireTemporaryProducts();
					SlipManager.this.synch();
				} catch (SlipException e) {
				}
			}
	    });
		
		// After an initial 900 s delay and then every 900 s, each product's chronometer is
		// advanced by 15*60*1000 = 900000 ms, the same length as the delay.
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				for (Iterator iterator = productInfos.values().iterator(); iterator.hasNext();) {
					OrderedProductInfo pi = (OrderedProductInfo) iterator.next();	
					pi.updateChronometer(15*60*1000);
				}
			}}, 900L, 900, TimeUnit.SECONDS);
	}
	
	public void init(File infoDirectory, File rootDirectory, 
			File defaultDirectory, File importDirectory, 
			int lockType) throws SanctException {
		// Passes -1 as the host product id, so expiry is enforced for every product rather than
		// for one host product.
		init(infoDirectory, rootDirectory, defaultDirectory, 
				importDirectory, lockType, -1);
	}

	public void init(File infoDirectory, File rootDirectory, 
			File defaultDirectory, File importDirectory,
			String nodeLockName, int productId) throws SanctException {
		// Uses lockType 6 (string lock). The lock name is checked and set only after init, so a
		// null or empty name throws 7019 even though init has already finished.
		init(infoDirectory, rootDirectory, defaultDirectory, 
				importDirectory, 6, productId);
		setNodeLockName(nodeLockName);
	}
	
	public void init(File infoDirectory, File rootDirectory, 
			File defaultDirectory, File importDirectory,
			String nodeLockName) throws SanctException {
		init(infoDirectory, rootDirectory, defaultDirectory, importDirectory,
					6, -1);
		setNodeLockName(nodeLockName);
	}

	/**
	 * Instantiates a new slip manager.
	 * 
	 * @param infoDir		the info dir
	 * @param rootDir		the root dir
	 * @param defaultDir	the default dir
	 * @param importDir		the import dir
	 * @param lockType		the lock type 
	 * @throws SanctException 
	 */
	public SlipManager(File infoDir, File rootDir, File defaultDir,
			File importDir, int lockType, int productId) throws SanctException {
		// Delegates to init, so the same directory checks and SanctExceptions apply as for a
		// default-constructed manager.
		this();
		init(infoDir, rootDir, defaultDir, importDir, lockType, productId);
	}

	public SlipManager(File infoDir, File rootDir, File defaultDir,
			File importDir, int productId) throws SanctException {
		// Lock type 1 makes this a user-locked manager.
		this(infoDir, rootDir, defaultDir, importDir, 1, productId);
	}

	public SlipManager(File infoDir, File rootDir, File defaultDir,
			File importDir, String nodeName, int productId) throws SanctException {
		// String-locked (type 6) with the given node name, which must be non-empty or 7019 is
		// thrown.
		this(infoDir, rootDir, defaultDir, importDir, 6, productId);
		setNodeLockName(nodeName);
	}
	
	private synchronized void loadLicenses() throws SanctException {
		// The Log is opened for the whole load and closed in the finally block, even when loading
		// throws.
		Log.open();
		try {
			Log.start();
			// Sleeps up to 200 times for 10 ms, about 2 s in total, waiting for currentTimeMillis
			// to change. If the clock never moves, loading fails with the logged message.
			long t1 = System.currentTimeMillis();
			long t2 = t1;
			for (int i = 200; i-- > 0 && t1 == t2;) {
				try{
					Thread.sleep(10);
				}catch (InterruptedException ie){}
				t2 = System.currentTimeMillis();
			}
			
			if (t1 == t2) {
				String message = "DateTime function is injected";
				Log.logError(message);
				throw new SanctException(message);
			}

			// Both flags are reset at the start of each load, so earlier results do not carry
			// over.
			userMismatch = false;
			licenseCheckFailed = false;
			// A failed read does not stop the load. The exception is kept, and activateProducts
			// later decides whether to rethrow it.
			try {
				read();
			} catch (SanctException e) {
				// keep going so that the slip files are still imported
				loadException = e;
			}
			// Makes sure a session id exists before imported slips are logged and checked against
			// it.
			getSessionId();
			logSystemInfo();
			// Slips are imported before the lock checks. The checks use the lock names just read
			// from the store, and recovery reimports the folders anyway.
			loadSlipFolders();		
			applyLockChecks();
			// Expiry is skipped when the store could not be read, because the timer records it
			// relies on are missing.
			if (loadException == null) {
				expireTemporaryProducts();
			}
			try{
				activateProducts();
			}catch (SanctException e1) {
				Log.logException(e1);
				throw e1;
			}
			
			// A failed check usually changed state, such as 'xprd' marks or removed serials, so
			// the store is saved. A failed save only adds a level-2 warning.
			if (licenseCheckFailed) {
				try{
					saveLicenses();
				}
				catch (SanctException e) {
					Log.logWarning(e.toString());
					warnings.add(new WarningEntry(e, 2));
				}
			}

			Log.logLine("");
			Log.logLine(LOAD_COMPLETE_MESSAGE);
			
		} finally {
			Log.close();
		}
	}
	
	public boolean warningsExist() {
		return warnings.size() > 0;
	}
	
	/**
	 * Returns true only when at least one warning has exactly the given level.
	 */
	public boolean warningsExist(int warningLevel) {
		List warningsOfInterest = getWarnings(warningLevel);
		return warningsOfInterest != null && warningsOfInterest.size() > 0;
	}
	
	/**
	 * Gets the warnings.
	 * 
	 * @return the collection of warnings, or null if none were found
	 */
	public List getWarnings() {
		// Returns the live internal list, not a copy, or null when it is empty.
		return warnings.size() > 0 ? warnings : null;
	}
	
	/**
	 * Same result as getWarnings(2): level-2 entries, or null when there are none.
	 */
	public List getHighRiskWarnings() {
		List warningsOfInterest = new ArrayList();
		for (SanctWarning w : (List<SanctWarning>)warnings){
			if (w != null && w.getWarningLevel() == 2){
				warningsOfInterest.add(w);				
			}
		}
		return warningsOfInterest.size() > 0 ? warningsOfInterest : null;
	}
	
	/**
	 * Gets the warnings according to specified level.
	 * 
	 * @param warningLevel the level of warnings 
	 *  
	 * @return the collection of warnings of interest 
	 */
	public List getWarnings(int warningLevel) {
		// Null entries are skipped, and an empty match gives null instead of an empty list.
		List warningsOfInterest = new ArrayList();
		for (SanctWarning w : (List<SanctWarning>)warnings){
			if (w != null && w.getWarningLevel() == warningLevel){
				warningsOfInterest.add(w);				
			}
		}
		return warningsOfInterest.size() > 0 ? warningsOfInterest : null;
	}
	
	private void activateProducts() throws SanctException {
		// When an earlier step already failed, only a lock mismatch triggers recovery, and
		// recovery always throws. Any other failure returns quietly with licenseCheckFailed still
		// set.
		if (licenseCheckFailed) {
			if (userMismatch) {
				recoverLicenses(nodeLocked);
			}
			return;
		}
		// Tries the host product's family first, temporary licenses included, then every product.
		// An empty set marks the check as failed without throwing.
		Product[] products = getProductInfoSet(hostProductId, true);
		if (products == null || products.length == 0) {
			products = getProductInfoSet();
			if (products == null || products.length == 0) {
				licenseCheckFailed = true;
				return;
			}
		}
		// stop at the first locked product that cannot be used
		for (int i = 0; i < products.length; i++) {
			// The first product that handleLockedProduct rejects ends the loop, and it is the only
			// one handled.
			if (handleLockedProduct((OrderedProductInfo)products[i])) {
				return;
			}
		}
	}

	private boolean handleLockedProduct(Product pi) throws SanctException {
		// Rejects a locked non-term product when the store file is absent, and any term product
		// that is not enterprise info. In either case it marks the check as failed, recovers on a
		// lock mismatch (which throws), rethrows a stored load exception, or returns true.
		if (((pi.isLocked() && !pi.isTerm()) && !infoFileExists())
			|| (pi.isTerm() && (!pi.isEnterpriseInfo()))) {
			licenseCheckFailed = true;
			if (userMismatch) {
				recoverLicenses(nodeLocked);
			}
			if (loadException != null) {
				failLoad();
			}
			return true;
		}
		return false;
	}

	public boolean infoFileExists() {
		// False both when no store file has been resolved and when the resolved file is missing on
		// disk.
		return slipFile != null && slipFile.exists();
	}
	
	private void failLoad() throws SanctException {
		// Reimports the slip folders, draws a new session id and saves the store before throwing.
		// Slips locked to the old session id will then fail verification with 7015.
		loadSlipFolders();
		generateSessionId();
		saveLicenses();
		// enable listeners to be notified
		notifyListeners = true;
		if (loadException != null){
			// The stored read exception takes precedence over the generic 7004 error.
			throw loadException;
		}
		throw new SlipException(7004, new Object[] {slipFile}, true);
	}

	private static final String LOAD_COMPLETE_MESSAGE = "Completed license loading process";
	private static final String INCREMENTAL_IMPORT_ERROR = Messages
			.getString("SlipManager.INCREMENTAL_LICENSE_IMPORT_ERROR");
	private static final MessageFormat importErrorFormat = new MessageFormat(
			Messages.getString("SlipManager.ERROR_IMPORTING_SLIP"));
	/**
	 * Starting value of computeHashSeed, to which the characters of the current lock are added.
	 */
	private static final int hashSeed = -309967296;
	/**
	 * Clears the sign bit, so the checksum written by write is never negative.
	 */
	private static final int MAX_INT_MASK = 0x7fffffff;
	private static final String REGISTRATION_KEY_MISMATCH_MESSAGE = 
		"The following \"Registration Key\" does not match the \"System Registration Key\" (listed at the top). This license was not loaded.";
	private static final String REGISTRATION_KEY_LABEL = "Registration Key";
	private static final String SERIAL_NUMBER_LABEL = "Serial Number";
	private static final MessageFormat readErrorFormat = 
		new MessageFormat("Error occurred while reading {0} file:");
	/**
	 * Shared, mutable key used only for the containsKey lookup in replaceProductInfo. Every put
	 * uses a new PiKey, so mutating this one never changes a stored key.
	 */
	private PiKey piKey = new PiKey();
	private RenewalPreferences renewalPreferences;
	private RenewalManager renewalManager;
	/**
	 * True while load runs, which stops importSlip from refreshing the renewal manager after each
	 * slip.
	 */
	private boolean loadingLicenses = false;
	/**
	 * Single thread that runs the chronometer task started in init. The shutdown hook stops it.
	 */
	private final ScheduledExecutorService scheduler = 
	      Executors.newSingleThreadScheduledExecutor();

	// ----------------------------------------------------------------------------
	private void recoverLicenses(boolean isNodeLocked) throws SlipException {
		// Unless foreign files are kept, all loaded state is dropped, the current user or node
		// lock is captured as the new stored lock, the slip folders are reimported with add events
		// muted, and a new store with a new session id is written.
		if (!keepForeignFiles) {
			clear();
			if (isNodeLocked) {
				captureNodeLock();
			} else {
				captureUserName();
			}
			notifyListeners = false;
			loadSlipFolders();
			generateSessionId();
			saveLicenses();
		}
		notifyListeners = true;
		// Always throws: 7022 for a node lock and 7006 for a user lock. Notifications are
		// re-enabled first so that later imports fire events again.
		throw new SlipException(isNodeLocked ? 7022 : 7006, new Object[] {slipFile}, true);
	}

	// ----------------------------------------------------------------------------
	private void applyLockChecks() {
		// first check for username
		if (lockType == 1) {
			// Lock types other than 1, 5 and 6 get no lock check at all.
			checkUserLock();
		}
		if (lockType == 5 || lockType == 6) {
			checkNodeLock();
		}
	}

	// ----------------------------------------------------------------------------
	private void checkUserLock() {
		boolean validKey = false;
		// A store without a user lock counts as a first run: the current key is captured and
		// accepted.
		if (userLockName == null) {
			// first time at least
			captureUserName();
			validKey = true;
		} else if (getUserName().equalsIgnoreCase("root")
				|| getUserName().equalsIgnoreCase("Administrator")) {
			validKey = userLockName.toLowerCase().equalsIgnoreCase(getUserLockKey());
		} else {
			validKey = userLockName.toLowerCase().endsWith(getUserName());
		}
		if (!validKey) {
			userMismatch = true;
		}
	}

	// ----------------------------------------------------------------------------
	private void captureUserName() {
		// The key captured here is persisted after '$' on the first line of the store by
		// writeState.
		userLockName = getUserLockKey();
	}
	
	// ----------------------------------------------------------------------------
	protected String getUserLockKey(){
		// Lower-cased home directory followed by the user name. It is protected, so a subclass can
		// supply a different key, and computeHashSeed uses it for user-locked stores.
		return (System.getProperty("user.home") + System.getProperty("user.name")).toLowerCase();
	}

	// ----------------------------------------------------------------------------
	private void setNodeLockName(String name) throws SlipException {
		// A null or empty name throws 7019 and leaves hostLockName unchanged.
		checkNonEmpty(name);
		hostLockName = name;
	}

	// ----------------------------------------------------------------------------
	private void checkNonEmpty(String str) throws SlipException {
		if (str != null && !"".equals(str)) {
			return;
		}
		throw new SlipException(7019);
	}
	
	// ----------------------------------------------------------------------------
	public int getLockType(){
		return lockType;
	}
	
	public String getLock(){
		// Type 1 returns the user key, type 5 the encoded host name and type 6 the caller's
		// string. Any other type returns null.
		switch (lockType){
			case 1: return getUserLockKey();
			case 5: return getNodeLockValue();
			case 6: return hostLockName;
		}
		return null;
	}

	// ----------------------------------------------------------------------------
	public boolean isNodeLocked() {
		return lockType == 5 || lockType == 6;
	}

	public boolean isUserLocked() {
		return lockType == 1;
	}

	// ----------------------------------------------------------------------------
	private void captureNodeLock() {
		// The value captured here is persisted after '^' on the first line of the store.
		nodeLockName = getNodeLockValue();
	}

	// ----------------------------------------------------------------------------
	protected String getNodeLockValue() {
		// Type 5 derives the value from the local host name, type 6 uses the caller's string, and
		// any other type yields null.
		String retVal = null;
		if (lockType == 5) {
			retVal = getHostNameKey(true);
		} else if (lockType == 6) {
			retVal = hostLockName;
		}
		return retVal;
	}
	
	public String getHostName(){
		// Plain, unencoded short host name, or null when the local host cannot be resolved.
		return getHostNameKey(false);
	}

	// ----------------------------------------------------------------------------
	private String getHostNameKey(boolean doEncode) {
		// Takes the lower-cased host name up to its first dot, so "node7.corp" becomes "node7".
		// Any failure, for example an unresolvable local host, returns null.
		try {
			int index = -1;
			InetAddress ia = InetAddress.getLocalHost();
			String machName = ia.getHostName().toLowerCase();
			String keyPart = "";
			index = machName.indexOf(".");
			if (index != -1) {
				keyPart = machName.substring(0, index);
			} else {
				keyPart = machName;
			}
			return doEncode ? encodeHostName(keyPart) : keyPart;
		} catch (Exception e) {
			return null;
		}
	}
	
	// ----------------------------------------------------------------------------
	private String encodeHostName(String keyPart){
		// mirror each letter or digit in the alphabet, anything else becomes 'X'
		int index = 0;
		int calc = 1;
		boolean found = false;
		StringBuffer buffer = new StringBuffer();
		String s = keyPart.toUpperCase();
		char[]	chars = {
			'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
			'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
			'Y', 'Z', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', '0'};		

		// calc is always 1, so the character at index i maps to chars[35 - i]. Upper-casing
		// "node7" gives "NODE7": N(13)->W, O(14)->V, D(3)->7, E(4)->6 and 7(32)->D, so the result
		// is "WV76D". A '-' becomes 'X'.
		for (int j=0; j<s.length(); j++){
			found = false;
			for (int i=0; i<chars.length; i++){
				if (s.charAt(j) == chars[i]){
					index = i;
					found = true;
					break;
				}
			}
			if (found)
				buffer.append(chars[chars.length - calc - index]);
			else
				buffer.append('X');
			calc = 1;
		}
		return buffer.toString();
	}

	// ----------------------------------------------------------------------------
	private void checkNodeLock() {
		// A store without a node lock counts as a first run: the current value is captured and
		// accepted.
		if (nodeLockName == null) {
			// first time at least
			captureNodeLock();
			return;
		}
		// now check to see if the keys are the same
		boolean validKey = true;
		if ((lockType == 5) || (lockType == 6)) {
			// The stored value only has to start with the current value, so a stored "WV76D"
			// matches a current "WV7". A null current value makes startsWith throw a
			// NullPointerException.
			validKey = nodeLockName.startsWith(getNodeLockValue());
		}
		if (!validKey) {
			userMismatch = true;
		}
	}

	// ----------------------------------------------------------------------------
	private String getUserName() {
		// Only the system user name, compared by checkUserLock against the end of the stored key.
		return System.getProperty("user.name").toLowerCase();
	}

	// ----------------------------------------------------------------------------
	private void expireTemporaryProducts() {
		// With a positive hostProductId only that product's expiry is enforced. With 0 or -1 every
		// product is enforced. Every product still gets its clock check refreshed.
		boolean reportError = hostProductId > 0;
		Product[] products = getProductInfoSet();

		for (int i = products.length - 1; i >= 0; i--) {
			expireProduct(products[i], !reportError);
		}
	}

	private void expireProduct(Product product, boolean enforce) {
		((OrderedProductInfo)product).updateClockCheck();

		if ((enforce || hostProductId == product.getProductId())
				&& product.getDaysLeft() <= 0
				&& (product.isTemporary() || product.isExactDate() || product.isTrial()) ) {
			// Expired temporary, exact-date and trial products are kept but marked with 'xprd'.
			// isActive reads the mark, and writeProductTimer resets their timers because of it.
			product.setCustomAttribute("xprd", "Yes");
			licenseCheckFailed = true;
		}
	}

	public synchronized void clear() {
		// addOnProductInfos, warnings and serialErrors are not cleared here.
		userInfo.clear();
		serials.clear();
		productInfos.clear();
		slips.removeAllElements();
		productTimers.clear();
	}

	// ----------------------------------------------------------------------------
	public synchronized LicensePackage[] getSlipSet() {
		// Returns a snapshot array, so later imports do not change it.
		LicensePackage[] pkgs = new LicensePackage[slips.size()];
		slips.copyInto(pkgs);
		return pkgs;
	}

	public synchronized LicensePackage[] getSlipSet(String serialNumber) {
		Vector matches = new Vector();
		String slipNumber;
		for (Enumeration e = slips.elements(); e.hasMoreElements();) {
			LicensePackage slip = (LicensePackage) e.nextElement();
			slipNumber = slip.getSerialNumber();
			// Slips without a serial number never match.
			if (slipNumber != null && slipNumber.equals(serialNumber)) {
				matches.add(slip);
			}
		}
		LicensePackage[] ret = new LicensePackage[matches.size()];
		matches.copyInto(ret);
		return ret;
	}

	// ----------------------------------------------------------------------------
	public synchronized SerialNumber putSerial(String serial) {
		return putSerial(serial, false);
	}
	
	/**
	 * Returns the existing Serial for a known string. Otherwise it builds and stores a new one
	 * and, if asked, fires serial event 1 outside the lock. Any RuntimeException, such as a null
	 * key in the Hashtable or a rejected serial, makes it sleep one second and return null, and
	 * registerLocal treats null as invalid.
	 */
	public SerialNumber putSerial(String serial, boolean notifyListeners) {
		try {
			SerialNumber sn = null;
			synchronized (this) {
				sn = (SerialNumber) serials.get(serial);
				if (sn != null) {
					return sn;
				}
				sn = new Serial(serial);
				serials.put(serial, sn);
			}
			if (notifyListeners) {
				fireSerialChanged(1, sn);
			}
			return sn;
		} catch (RuntimeException e) {
			try{
				Thread.sleep(1000);
			}catch (InterruptedException ie){}
			return null;
		}
	}
	
	public synchronized int getSerialError(String serial){
		Integer code = serialErrors.get(serial);
		// Serials without a recorded error report 0.
		return code == null ? 0 : code.intValue();
	}
	
	public synchronized void setSerialError(String serial, int errorCode){
		serialErrors.put(serial, errorCode);
	}

	public boolean isSerialValid(String serial) {
		// A serial is valid exactly when the Serial constructor accepts it. Any Throwable counts
		// as invalid.
		try {
			new Serial(serial);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	// ----------------------------------------------------------------------------
	public synchronized SerialNumber[] getSerialSet() {
		Vector numbers = new Vector();
		for (Enumeration e = serials.elements(); e.hasMoreElements();) {
			numbers.add(e.nextElement());
		}
		SerialNumber[] retVal = new SerialNumber[numbers.size()];
		numbers.copyInto(retVal);
		return retVal;
	}
	
	// ----------------------------------------------------------------------------
	public synchronized SerialNumber[] getUnregisteredSerialSet() {
		Vector numbers = new Vector();
		SerialNumber sn ;
		for (Enumeration e = serials.elements(); e.hasMoreElements();) {
			sn = (SerialNumber) e.nextElement();
			if (!isRegistered(sn)) {
				numbers.add(sn);
			}
		}
		SerialNumber[] retVal = new SerialNumber[numbers.size()];
		numbers.copyInto(retVal);
		return retVal;
	}
	
	/**
	 * Returns the first unregistered serial whose host product and sku match. The Hashtable
	 * enumeration order is unspecified, so when several match, which one is returned is not fixed.
	 */
	public synchronized String getUnregisteredSerial(int productId, int skuId) {
		SerialNumber sn ;
		for (Enumeration e = serials.elements(); e.hasMoreElements();) {
			sn = (SerialNumber) e.nextElement();
			if (!isRegistered(sn) && sn.getHostProductId() == productId 
					&& sn.getHostSkuId() == skuId) {
				return sn.getSerial();
			}
		}
		return null;
	}
	
	// ----------------------------------------------------------------------------
	public synchronized SerialNumber[] getRegisteredSerialSet() {
		Vector numbers = new Vector();
		SerialNumber sn ;
		for (Enumeration e = serials.elements(); e.hasMoreElements();) {
			sn = (SerialNumber) e.nextElement();
			if (isRegistered(sn)) {
				numbers.add(sn);
			}
		}
		SerialNumber[] retVal = new SerialNumber[numbers.size()];
		numbers.copyInto(retVal);
		return retVal;
	}
	
	// ----------------------------------------------------------------------------
	public synchronized SerialNumber[] getSerialSet(boolean wantRegistered) {
		Vector numbers = new Vector();
		SerialNumber sn;
		for (Enumeration e = serials.elements(); e.hasMoreElements();) {
			sn = (SerialNumber) e.nextElement();
			if (!wantRegistered || isRegistered(sn)) {
				numbers.add(sn);
			}
		}
		SerialNumber[] retVal = new SerialNumber[numbers.size()];
		numbers.copyInto(retVal);
		return retVal;
	}
	
	/**
	 * Find product info by ID.
	 * 
	 * @param productId the product id
	 * @param skuId the sku id
	 * @return the product info
	 */
	protected OrderedProductInfo findProductInfo(int productId, int skuId) {
		// Starts from the product family chosen by getProductsFor, which may apply a configured
		// filter, then keeps exact id and sku matches.
		List<OrderedProductInfo> productsInFamily = getProductsFor(productId); 
		if (productsInFamily == null){
			return null;
		}
		
		List<OrderedProductInfo> setOfProducts = new ArrayList<OrderedProductInfo>();
		
		for(OrderedProductInfo pi : productsInFamily){
			if (pi.getProductId() == productId 
					&& pi.getSkuId() == skuId ){
				setOfProducts.add(pi);
			}
		}
		
		if (setOfProducts.size() == 0){
			return null;
		}
		
		if (setOfProducts.size() == 1 ){
			return setOfProducts.get(0);
		}
		
		OrderedProductInfo retVal = null;
		// The candidate is replaced whenever compareProducts(candidate, next) is positive, meaning
		// the next product is preferred. The walk therefore ends with the preferred license.
		for(OrderedProductInfo pi : setOfProducts){
			if (retVal == null){
				retVal = pi;
			} else if (compareProducts(retVal, pi) > 0) {
				retVal = pi;
			}
		}
		
		return retVal;
	}
	
	protected List<OrderedProductInfo> getProductsByIds(int productId, int skuId){
		// Unlike findProductInfo, this ignores configured filters and returns every license with
		// exactly these ids, in map iteration order.
		if (productInfos == null){
			return null;
		}
		Collection<OrderedProductInfo> backingCollection = 
			productInfos.values();
		List<OrderedProductInfo> retVal = new ArrayList<OrderedProductInfo>();
		Iterator<OrderedProductInfo> iter = backingCollection.iterator();
		while (iter.hasNext()){
			OrderedProductInfo pi = iter.next();
			if (pi.getProductId() == productId 
					&& pi.getSkuId() == skuId ){
				retVal.add(pi);
			}
		}
		return retVal;
	}
	
	// ----------------------------------------------------------------------------
	public Product getProductInfo(int productId, int skuId) {
		return findProductInfo(productId, skuId);
	}
	
	// ----------------------------------------------------------------------------
	public synchronized void finalizeProductInfo(Product pi) {
		finalizeProductInfo(getDefaultDir(), pi);
	}

	// ----------------------------------------------------------------------------
	public synchronized void finalizeProductInfo(File baseDir, Product pi) {
		// The hooks class is looked up by name on each call. If it is absent or cannot be
		// instantiated, no override is applied and the error is swallowed.
		OrderedProductInfo opi = (OrderedProductInfo) pi;
		ProductInfoOverrider pio = null;
		Class hooksClass = null;
		try{
			try {
				hooksClass = Class.forName("com.tormevo.sanctuary.el.common.HooksImpl");
			} catch (ClassNotFoundException e) {
			}
			
			if (hooksClass != null) {
				pio = (ProductInfoOverrider) hooksClass.newInstance();
			}
		} catch (Exception e){}
		if (pio != null ){
			pio.overrideProductInfo(baseDir, opi);
		}
		// Term type 7 licenses also get their borrower state loaded from infoDir.
		if (opi.getTermTypeId() == 7) {
			loadBorrower(opi);
		}
	}
	
	// ----------------------------------------------------------------------------
	public synchronized boolean importAddOn(File addOnFile) throws SanctException {
		return importAddOn(addOnFile, 0);
	}

	// ----------------------------------------------------------------------------
	public synchronized boolean importAddOn(File addOnFile, int idx) throws SanctException {
		// Each add-on slip with a non-zero session lock must match sessionId (7031). Each add-on
		// product must have days left (7033), must not be imported already under its serial
		// (7032), and its slip must verify (7003). Accepted products are stored by serial and
		// their serial is dropped through removeSerial. The store is saved only when a slip
		// carried a session lock.
		try {
			boolean atLeastOneAddOnWasImported = false;
			boolean alreadySaved = false;

			if (addOnFile == null || !addOnFile.exists()) {
				return false;
			}

			SignedSlip[] slips = readAddOnSlips(addOnFile);
			if (slips == null || slips.length <= 0) {
				return false;
			}

			for (int i = 0; i < slips.length; i++) {
				SignedSlip slip = slips[i];
				if (slip == null || !slip.isAddOn()) {
					continue;
				}
				if (slip.getSessionLock() != 0) {
					alreadySaved = true;
					if (slip.getSessionLock() != sessionId) {
						throw new SlipException(7031, addOnFile.toString());
					}
				}

				OrderedProductInfo[] pi = slip.getProductLicenseImpls();
		
				if (pi == null || pi.length <= 0) {
					continue;
				}
				
				// Reset for each slip that has products, so the return value reflects the last
				// such slip.
				atLeastOneAddOnWasImported = false;
				boolean slipVerified = false;
				boolean slipVerificationAttempted = false;
				
				for (int j = 0; j < pi.length; j++) {
					OrderedProductInfo currentPDM = pi[j];
					
					if (currentPDM == null || !currentPDM.isAddOnInfo()) {
						continue;
					}
					
					// The timer record is bound first, so that the clock check and days-left test
					// use persisted time.
					bindProductTimer(currentPDM);
					currentPDM.updateClockCheck();
	
					if (currentPDM.getDaysLeft() <= 0) {
						throw new SlipException(7033);
					}
	
					if (addOnProductInfos == null) {
						addOnProductInfos = new HashMap<>();
					}
					if (addOnProductInfos.containsKey(currentPDM.getSerialNo())) {
						throw new SlipException(7032);
					}
					
					// the slip signature is checked only once
					if (!slipVerificationAttempted) {
						slipVerified = slip.verify();
						slipVerificationAttempted = true;
					}
					
					if (!slipVerified) {
						throw new SlipException(7003);
					}
					
					addOnProductInfos.put(currentPDM.getSerialNo(), currentPDM);
					// snFired is true here, so temporary, trial and exact-date products on the
					// same serial are marked expired instead of removed.
					removeSerial(currentPDM.getSerialNo(), true);
					atLeastOneAddOnWasImported = true;
				}
				if (atLeastOneAddOnWasImported) {
					// The file is copied into the import directory as an "ao_" file unless it is
					// already such a file there.
					archiveAddOn(addOnFile, idx);
				}
				if (alreadySaved && atLeastOneAddOnWasImported) {
					saveLicenses();
				}
			}
			return atLeastOneAddOnWasImported;
		}
		catch (SanctException se){
			throw se;
		}
	}
	
	public synchronized void importAllAddOns(){
		// Scans the import directory, the default directory when it differs, and, for user-locked
		// managers, the home directory when it differs from the import directory. A failed file
		// becomes a level-2 warning, and the scan goes on with the next file.
		List dirs = new ArrayList(); 
		dirs.add(slipImportDir);
		if (defaultDir != null && !defaultDir.equals(slipImportDir)){
			dirs.add(defaultDir);
		}
		if (isUserLocked()){
			File hDir = new File(System.getProperties().getProperty("user.home"));
			if (!hDir.equals(slipImportDir)){
				dirs.add(hDir);
			}
		}
		
		File[] _dirs = new File[dirs.size()];
		_dirs = (File[])dirs.toArray(_dirs);
		File[] files;
		for (int i=0; i<_dirs.length; i++){
			files = listSlipFiles(_dirs[i]);
			if (files != null && files.length > 0){
				for (int j=0; j<files.length; j++){
					try{
						// The file's position in its directory is passed on and becomes part of
						// the archive name.
						importAddOn(files[j], j);
					}catch (SanctException e){
						warnings.add(new WarningEntry(e, 2));
					}
				}
			}
		}
	}
	
	// ----------------------------------------------------------------------------
	private void synchIfMissing(boolean synch, boolean keepGoing) throws SlipException{
		// Saves the store only when it was resolved but is missing on disk. With keepGoing, a
		// failed save becomes a level-2 warning instead of an exception.
		if (synch && slipFile != null && !slipFile.exists()){
			try{
				synch();
			}catch (SlipException e){
				if (!keepGoing){
					throw e;
				}
				warnings.add(new WarningEntry(e, 2));
			}
		}
	}

	// ----------------------------------------------------------------------------
	public Product getAddOnProductInfo(String serialNo) {
		if (serialNo != null && addOnProductInfos != null) {
			return addOnProductInfos.get(serialNo);
		}
		return null;
	}

	// ----------------------------------------------------------------------------
	public synchronized Product[] getAddOnProductInfoSet(int hostProdId,
			int hostSkuId, boolean reimport) {

		// Reimports from disk when asked or when nothing has been loaded yet.
		if (reimport || addOnProductInfos == null || addOnProductInfos.size() <= 0) {
			importAllAddOns();
		}

		List ais = new ArrayList();
		if (addOnProductInfos != null && addOnProductInfos.size() > 0) {
			Collection possible = addOnProductInfos.values();
			Product pi = null;
			for (Iterator i = possible.iterator(); i.hasNext();) {
				pi = (Product) i.next();
				// Matches add-ons of the host product with a different sku. The exact pair
				// -5120302/-234302 selects every add-on.
				if ((pi.getProductId() == hostProdId && pi.getSkuId() != hostSkuId)
						|| (hostProdId == -5120302 && hostSkuId == -234302)) {
					ais.add(pi);
				}
			}
		}

		return (Product[]) ais.toArray(new Product[ais.size()]);
	}
	
	// ----------------------------------------------------------------------------
	private void archiveAddOn(File addOnFile, int idx) {
		String fName = addOnFile.getName();
		File addOnDir = addOnFile.getParentFile();
		
		// A file that is already an "ao_" archive in the import directory is left alone, so it is
		// not copied again on every scan.
		if (fName.startsWith("ao_") && addOnDir.equals(slipImportDir)){
			return;
		}
		
		StringBuffer aoFName = new StringBuffer("ao_");
		// The name is "ao_" followed by the current millis and then the index, so millis 5000 and
		// index 3 give "ao_50003".
		aoFName.append(System.currentTimeMillis()).append(idx);
		
		boolean readOnly = true;
		// .eml files are archived with a .txt extension, and files with other extensions are not
		// archived.
		if (fName.endsWith(".txt") || fName.endsWith(".eml")) {
			aoFName.append(".txt");
		} else if (fName.endsWith(".slip")) {
			aoFName.append(".slip");						
		} else {
			return;
		}

		File target = new File(slipImportDir, aoFName.toString());
		// The copy flag is true when the source lies outside the import directory. A failed copy
		// is ignored.
		readOnly = !addOnDir.equals(slipImportDir);
	 
		try{
			FileUtil.copy(addOnFile, target, readOnly);
		} catch (IOException e){			
		}
	}

	// ----------------------------------------------------------------------------
	private SignedSlip[] readAddOnSlips(File addOnFile) throws SanctException {
		String fName = addOnFile.getName().toLowerCase();
		SignedSlip slip;
		List slips = new ArrayList(); 
		try {
			// A text or mail file can hold several armored slips, while a .slip file holds exactly
			// one. Slips that are not add-ons are dropped, and any other extension yields an empty
			// array.
			if (fName.endsWith(".txt") || fName.endsWith(".eml")) {
				Vector slipPayload = readSlipStrings(addOnFile);
				if (slipPayload == null || slipPayload.size() == 0) {
					// A text file with no armored block is reported as 7005, the same code as a
					// read failure.
					throw new SlipException(7005, addOnFile);
				}
				for (int i=0; i<slipPayload.size(); i++){
					slip = new SignedSlip((String)slipPayload.get(i));
					if (slip.isAddOn()){
						slips.add(slip);
					}
				}
			} else if (fName.endsWith(".slip")) {
				FileInputStream fis = new FileInputStream(addOnFile);
				try {
					slip = new SignedSlip(fis);
					if (slip.isAddOn()){
						slips.add(slip);
					}
				} finally {
					fis.close();
				}
			}
		} catch (FileNotFoundException e){
			throw new SlipException(7001, addOnFile);
		} catch (IOException e) {
			throw new SlipException(7005, addOnFile);
		} catch (SanctException e){
			throw e;
		}
		return (SignedSlip[])slips.toArray(new SignedSlip[slips.size()]);
	}	
	
	// ----------------------------------------------------------------------------
	private File[] listSlipFiles(File slipsDir){
		File[] retVal = null;
		// Returns null, not an empty array, when the directory is null or does not exist.
		if (slipsDir != null && slipsDir.isDirectory()){
			retVal = slipsDir.listFiles(new FileFilter() {
				public boolean accept(File pathname)  {
					String pName = pathname.getName().toLowerCase();
					return pathname.isFile() 
						&& (pName.endsWith(".slip") || pName.endsWith(".txt") || pName.endsWith(".eml"));
				}
			});
		}
		return retVal;
	}

	public Product[] getProductInfoSet() {
		// Snapshot array of all licenses, in map iteration order.
		Collection backingCollection = productInfos.values();
		OrderedProductInfo[] retVal = new OrderedProductInfo[backingCollection.size()];
		return (Product[])backingCollection.toArray(retVal);
	}
	
	private Product[] getActiveProductInfos(boolean ignoreActiveFlag){
		// With ignoreActiveFlag false, transient licenses are left out.
		if (ignoreActiveFlag){
			return getProductInfoSet();
		}
		ArrayList pis = new ArrayList();
		OrderedProductInfo pi;
		Iterator it = productInfos.values().iterator();
		while (it.hasNext()){
			pi = (OrderedProductInfo)it.next();
			if (!pi.isTransient()){
				pis.add(pi);
			}
		}
		
		OrderedProductInfo[] retVal = new OrderedProductInfo[pis.size()];
		return (Product[])pis.toArray(retVal);
	}
	
	public int getProductInfoCount(boolean ignoreActiveFlag) {
		// Counts the same licenses that getActiveProductInfos returns for the same flag.
		if (ignoreActiveFlag){
			return productInfos.size();
		} 
		int retVal = 0;
		Iterator it = productInfos.values().iterator();
		OrderedProductInfo pi;
		while (it.hasNext()){
			pi = (OrderedProductInfo)it.next();
			if (!pi.isTransient()){
				retVal++;
			}
		}
		return retVal;
	}
	
	// ----------------------------------------------------------------------------
	public synchronized LicenseRecord[] getProductTimerSet() {
		// Snapshot of all timer records, including records of licenses that are no longer loaded.
		LicenseRecord[] timers = new LicenseRecord[productTimers.size()];
		return (LicenseRecord[]) productTimers.values().toArray(timers);
	}

	// ----------------------------------------------------------------------------
	public Product[] getProductInfoSet(String serialNumber) {

		ArrayList items = new ArrayList();
		OrderedProductInfo pi;
		for (Iterator i=productInfos.values().iterator(); i.hasNext();){
			pi = (OrderedProductInfo)i.next();
			if (pi.getSerialNo() != null && pi.getSerialNo().equals(serialNumber)) {
				items.add(pi);
			}
		}

		OrderedProductInfo[] retVal = new OrderedProductInfo[items.size()];
		return (Product[]) items.toArray(retVal);
	}
	
	// ----------------------------------------------------------------------------
	public Product[] getProductInfoSet(String id, boolean includeCorporateSerials) {

		ArrayList items = new ArrayList();
		OrderedProductInfo pi;
		Iterator i = productInfos.values().iterator();
		boolean contained;

		while (i.hasNext()) {
			pi = (OrderedProductInfo) i.next();
			contained = false;
			// With corporate serials included, a license also matches through its "bsn" or "crtd"
			// attribute. Every call also matches the serial itself and "csid", the productId_skuId
			// list that importSlip sets on licenses without a serial.
			if (includeCorporateSerials
					&& pi.getCustomAttributeValue("bsn") != null
					&& pi.getCustomAttributeValue("bsn").equals(id)) {
				contained = true;
			}
			if (includeCorporateSerials
					&& pi.getCustomAttributeValue("crtd") != null
					&& pi.getCustomAttributeValue("crtd").equals(id)) {
				contained = true;
			}
			if (contained == false && pi.getSerialNo() != null && pi.getSerialNo().equals(id)) {
				contained = true;
			}

			if (contained == false && pi.getCustomAttributeValue("csid") != null
					&& pi.getCustomAttributeValue("csid").equals(id)) {
				contained = true;
			}
			if (contained) {
				items.add(pi);
			}
		}
		OrderedProductInfo[] retVal = new OrderedProductInfo[items.size()];
		return (Product[]) items.toArray(retVal);
	}
	
	// ----------------------------------------------------------------------------
	public Product[] getProductInfoSet(int hostProdId, boolean includeTempOnes) {
		List<OrderedProductInfo> items;
		List<OrderedProductInfo> productsInFamily = getProductsFor(hostProdId);
		
		if (productsInFamily == null){
			return new Product[]{};
		}
		
		items = new ArrayList<OrderedProductInfo>();
		
		for (OrderedProductInfo pi : productsInFamily){
			// Non-temporary licenses always pass, while temporary ones need includeTempOnes.
			// Within the family, -1 accepts any product id.
			if ((pi.isTemporary() && includeTempOnes) 
					|| !pi.isTemporary() ){
				if (pi.getProductId() == hostProdId 
						||  hostProdId == -1 ){	
					items.add(pi);
				}
			}	
		}
		OrderedProductInfo[] retVal = new OrderedProductInfo[items.size()];
		return items.toArray(retVal);
	}
	
	protected List<OrderedProductInfo> getProductsFor(int hostProdId){
		if (productInfos == null){
			return null;
		}
		
		// A filter configured for this host id replaces the default rule. The default accepts
		// everything for -1, otherwise only exact product id matches.
		ILicenseFilter filter = 
			ProductConfiguration.getInstance().getLicenseFilter( hostProdId);
		
		if (filter == null){
			filter = new ILicenseFilter(){
				public boolean accept(Product pi) {
					return hostProdId == -1 
						|| pi.getProductId() == hostProdId;
				}
			};
		}
		
		List<OrderedProductInfo> items = new ArrayList<OrderedProductInfo>();
		OrderedProductInfo pi;
		for (Iterator<OrderedProductInfo> it = productInfos.values().iterator(); it.hasNext();){
			pi = it.next();
			if (filter.accept(pi)){
				items.add(pi);
			}
		}
		return items;
	}
	
	public Product[] getProductInfoSetFiltered(){
		Collection filters = 
			ProductConfiguration.getInstance().getLicenseFilters().values();
		Collection lst = productInfos.values();
		// With no configured filters, everything is returned. Otherwise a license is added once
		// for each filter that accepts it, so it can appear more than once.
		if (filters.size() == 0){
			return(Product[])lst.toArray(new Product[lst.size()]);
		}
		List<Product> filtered = new ArrayList<Product>();

		for(Iterator it = lst.iterator(); it.hasNext();){
			Product pi = (Product)it.next();
			for(Iterator fIt = filters.iterator(); fIt.hasNext();){
				ILicenseFilter filter = (ILicenseFilter) fIt.next();	
				if (filter.accept(pi)){
					filtered.add(pi);
				}
			}
		}
		return filtered.toArray(new Product[filtered.size()]);
	}
	
	public Product[] getProductInfoSet(ILicenseFilter filter){
		Product[] arr = getProductInfoSet();
		List filtered = new ArrayList(5);
		// A null filter returns the full set unchanged.
		if (filter == null){
			return arr;
		} 
		for (int i=0; arr != null && i<arr.length; i++){
			Product pi = arr[i];
			if (filter.accept(pi)){
				filtered.add(pi);
			} 
		}
		return (Product[])filtered.toArray(new Product[filtered.size()]);
	}

	// ----------------------------------------------------------------------------
	public Product[] getUpdateableProductInfoSet() {
		ArrayList items = new ArrayList();
		OrderedProductInfo pi;
		for (Iterator i=productInfos.values().iterator(); i.hasNext();){
			pi = (OrderedProductInfo)i.next();
			// Keeps only non-temporary host products that report themselves as updateable.
			if (!pi.isTemporary()
				&& pi.isHostProduct() && pi.isUpdateable()) {
				items.add(pi);
			}
		}
		OrderedProductInfo[] retVal = new OrderedProductInfo[items.size()];
		return (Product[])items.toArray(retVal);
	}

	// ............................................................................
	public Product[] getTempProductInfoSet() {
		ArrayList items = new ArrayList();
		OrderedProductInfo pi;
		for (Iterator i=productInfos.values().iterator(); i.hasNext();){
			pi = (OrderedProductInfo)i.next();
			if (pi.isTemporary()) {
				items.add(pi);
			}
		}
		OrderedProductInfo[] retVal = new OrderedProductInfo[items.size()];
		return (Product[])items.toArray(retVal);
	}

	// ............................................................................
	public Product[] getTempProductInfoSet(int productId, int skuId) {
		return getTempProductInfoSet(productId, skuId, true);
	}

	// ............................................................................
	public Product[] getTempProductInfoSet(int productId, int skuId, boolean isEnabledOnly) {
		Product[] retVal = null;
		try {
			ArrayList items = new ArrayList();
			OrderedProductInfo pi;
			for (Iterator i=productInfos.values().iterator(); i.hasNext();){
				pi = (OrderedProductInfo)i.next();
				// Only enabled temporary licenses are collected, and only while isEnabledOnly is
				// true, so false gives an empty result. An exception is printed and leaves the
				// result null.
				if (pi.isEnabled() && pi.isTemporary() && isEnabledOnly) { 
					if (matchesProduct(pi, productId, skuId)) {
						items.add(pi);
					}
				}
			}
			retVal = new OrderedProductInfo[items.size()];
			retVal = (Product[]) items.toArray(retVal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	// ............................................................................
	private boolean matchesProduct(OrderedProductInfo pi, int productId, int skuId) {
		return pi.getProductId() == productId && pi.getSkuId() == skuId;
	}
	
	// ............................................................................
	private static int floorDiv(int num, int den) {
		// The remainder is subtracted before dividing, so (7, 2) gives (7 - 1) / 2 = 3.
		return (num - num % den) / den;
	}

	// ----------------------------------------------------------------------------
	public synchronized boolean removeSerial(String serialNumber, boolean snFired) {
		return removeSerial(serialNumber, snFired, false);
	}
	
	// ----------------------------------------------------------------------------
	public boolean removeSerial(String serialNumber, boolean snFired, boolean changeFired) {
		// With snFired, temporary, trial and exact-date licenses on the serial stay loaded but are
		// marked expired and fail the check. Every other license on it is removed without an
		// event.
		Product[] pis = getProductInfoSet(serialNumber);
		for (int i=0; i<pis.length; i++){
			if (snFired && (pis[i].isTemporary() || pis[i].isTrial() || pis[i].isExactDate())){
				pis[i].setCustomAttribute("xprd", "Yes");			
				licenseCheckFailed = true;
			} else {
				removeProductInfo(pis[i], false);
			}
		}
		SerialNumber retVal = null;
		synchronized (this) {
			retVal = (SerialNumber)serials.remove(serialNumber);
		}
		// Serial event 2 fires only when asked and when the serial was actually present. The
		// return value says whether it was.
		if (changeFired && retVal != null){
			fireSerialChanged(2, retVal);
		}
		return retVal != null;
	}
	
	// ----------------------------------------------------------------------------
	public synchronized boolean removeSerial(String serialNumber) {
		return removeSerial(serialNumber,false);
	}
	
	public boolean removeProductInfo(Product pi, boolean notifyListeners){
		// With notification on, event 2 fires before the removal, even if the key turns out to be
		// absent. The key rebuilt here must equal the one used at insertion.
		if (pi == null || productInfos == null){
			return false;
		}
		if (notifyListeners){
			fireProductChanged(2, pi);	
		}
		return productInfos.remove(new PiKey(pi.getProductId(), pi.getSkuId(), pi.getRandomKey())) 
			!= null;
	}

	// ----------------------------------------------------------------------------
	public boolean isRegistered(SerialNumber sn) {
		// A serial counts as registered only when at least one license carries it.
		Product[] pis = getProductInfoSet(sn.getSerial());
		if (pis.length == 0) {
			return false;
		}
		for (int i = 0; i < pis.length; i++) {
			// naggy means unregistered
			if (pis[i].isNaggy()) {
				return false;
			}
		}
		// if all licenses that eval to this serial number are
		// productionized, then this is a registered serial number
		return true;
	}

	// ---------------------------------------------------------
	public synchronized boolean anyUnregistered() {
		return getUnregisteredSerialSet().length > 0;
	}

	// ----------------------------------------------------------------------------
	public synchronized void read() throws SlipException {
		// The directory check runs before anything else. A missing store that cannot be restored
		// from a backup or the registry leaves the in-memory state untouched.
		boolean restore = false;
		
		if (!infoDirIsDirectory) {
			throw new SlipException(7020, slipFile);
		}
		
		if ((slipFile == null || !slipFile.exists()) && !tryRestore(slipFile)) { 
			return;
		} 
		FileInputStream fis = null;

		try {
			// The ownership checks run only while the lock is still usable. An acquire result of
			// -1 throws 7030, and a lock held by another owner throws 7021 with that owner.
			int acquired = fileLock.acquire();
			if (lockUsable) {
				lockUsable = !(acquired == -1);
				if (!lockUsable) {
					throw new SlipException(7030, infoDir);
				}
				if (fileLock.isLockedByOther() && !fileLock.isOwnedByMe()) {
					throw new SlipException(7021, fileLock.getOwner());
				}
			}
			
			if (slipFile != null && slipFile.exists() && slipFile.isFile()) {
				fis = new FileInputStream(slipFile);
				read(fis);
				fis.close();
				fis = null;
			}
			// A successful read clears the failure count, so a later corruption gets one restore
			// attempt again.
			failureCount = 0;
		} catch (IOException e) {
			// The corrupt store is renamed aside before restoring. On a second consecutive failure
			// the backup copy is renamed too, and 7004 is thrown.
			renameCorruptFile(true);
			restore = true;
			failureCount++;
			if (failureCount > 1) {
				// restoring from the backup has failed as well, set the backup copy aside too
				renameCorruptFile(false);
				Object[] param = new Object[] { slipFile.toString()};
				throw new SlipException(7004, param);
			}
		} finally {
			if (fis != null){
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			// Released in every case, including the throws above.
			fileLock.release();
		}

		// For example, on the first failure the count is 1, so the backup is copied in and read
		// runs again. If that read fails too, the count reaches 2 and the nested read throws 7004.
		if (restore && failureCount > 0 && failureCount <= 1) {
			//try to recover from the backup copy if one exists
			restoreFromBackup(slipFile, true);
		}
	}

	/**
	 * Appends ".corrupted" to the chosen file's path and returns the renameTo result. A missing
	 * backup is not renamed, and false is returned.
	 */
	private boolean renameCorruptFile(boolean renameSlipFile){
		String path = null;
		File target = null;
		if (renameSlipFile){
			target = slipFile;
			path = target.getAbsolutePath();
		} else {
			if (backupLocator == null){
				initBackupLocator(slipFile.getParentFile());
			}
			target = backupLocator.getLicenseFile();
			if (target != null && target.exists()){
				path = target.getAbsolutePath();
			}
		}
		if (target != null && path != null){
			return target.renameTo(new File(path + ".corrupted"));
		}	
		return false;
	}
		
	/**
	 * The backup file is tried first. If it exists, the copy is made, the store is read again when
	 * asked, and the result says whether the target exists. A failed copy falls through to the
	 * registry copies.
	 */
	private boolean restoreFromBackup(File targetFile, boolean reread)
			throws SlipException {

		// try to restore the file from a backup
		if (backupLocator == null) {
			initBackupLocator(targetFile.getParentFile());
		}
		File backupFile = backupLocator.getLicenseFile();
		if (backupFile != null && backupFile.exists()) {
			try {
				FileUtil.copy(backupFile, targetFile, true);
				if (targetFile != null && targetFile.exists() && reread) {
					read();
				}
				return targetFile != null && targetFile.exists();
			} catch (IOException e) {
				// if the copy fails, try to retrieve from the
				// registry
			}
		}

		// try to restore it from the Windows registry
		String filePath = null;
		// The lower-cased canonical path is the registry value name, the same one saveLicenses
		// writes, so case differences in the path do not matter.
		try {
			filePath = targetFile.getCanonicalPath().toLowerCase();
		} catch (IOException e) {
			// in case getCanonicalPath() fails, try just
			// getAbsolutePath()
			filePath = targetFile.getAbsolutePath().toLowerCase();
		}

		byte[] bValue = WinRegistryUtil.readValue(registryKeyA, filePath
				.getBytes());
		if (bValue == null) {
			bValue = WinRegistryUtil.readValue(registryKeyB, filePath
					.getBytes());
		}
		if (bValue != null) {
			// The registry bytes go to a temporary file in infoDir, which is then copied over the
			// store. The temporary file is deleted only after that copy succeeds.
			try {
				// store it to the temp file first
				File tempfile = File.createTempFile("tormevo", ".lic",
						infoDir);
				FileOutputStream tempOutput = new FileOutputStream(tempfile);
				tempOutput.write(bValue);
				tempOutput.close();
				tempOutput = null;

				FileUtil.copy(tempfile, targetFile, true);
				if (targetFile.exists() && reread) {
					read();
				}
				if (tempfile.exists()) {
					tempfile.delete();
				}
				return true;
			} catch (IOException e) {
				// restoring failed
			}
		}
		return false;
	}

	// ------------------------------------------------------------------------------
	private boolean tryRestore(File file) {
		// Any exception, including a NullPointerException for a null file, gives false instead of
		// propagating.
		try {
			return restoreFromBackup(file, false);
		} catch (Exception e) {
			// any exceptions should not propagate here
		}
		return false;
	}

	// ----------------------------------------------------------------------------
	private void initBackupLocator(File licenseDir) {
		// the backup copy goes to the import dir, or else to the default dir
		File dir = slipImportDir;
		if (dir == null && defaultDir != null){
			dir = defaultDir.getAbsoluteFile();
		}
		// Created once and cached in backupLocator, then shared by read, restore and save.
		backupLocator = new LicenseFileLocator(licenseDir, defaultDir, dir, true, isNodeLocked());
	}
	
	// ----------------------------------------------------------------------------
	private synchronized void saveLicenses() throws SlipException {
		// Resolves the store again if no file has been chosen yet. A non-directory infoDir ends in
		// SlipStateException 7008.
		if (slipFile == null) {
			initLicenseStore();
		}
		if (!infoDirIsDirectory) {
			throw new SlipStateException(7008, slipFile);
		}

		if (backupLocator == null) {
			initBackupLocator(infoDir);
		}

		FileOutputStream fos = null;
		try {
			// Unlike read, an unusable lock only adds a level-2 warning and the save continues,
			// but a lock held by another owner still throws 7021.
			int acquired = fileLock.acquire();
			if (lockUsable) {
				lockUsable = !(acquired == -1);
				if (!lockUsable) {
					warnings.add(new WarningEntry(new SlipException(7030, infoDir), 2));
				} else if (fileLock.isLockedByOther() && !fileLock.isOwnedByMe()) {
					throw new SlipException(7021, fileLock.getOwner());
				}
			}

			File licFile;
			if (slipFile.exists()) {
				// An existing store that cannot be written ends in 7007 before anything is
				// written.
				if (!slipFile.canWrite()){
					throw new SlipStateException(7007, slipFile);
				}
			}
			
			// The new content is written to a temporary file in infoDir first, so the store is
			// overwritten only with fully written content.
			licFile = File.createTempFile("tormevo", ".lic", infoDir);
			fos = new FileOutputStream(licFile);
			
			write(fos);
			fos.close();
			fos = null;
			
			// copy is safer than renaming, as renaming can fail
			FileUtil.copy(licFile, slipFile, true);
			
			// The backup copy is kept only while timer records exist. Without records an existing
			// backup is deleted.
			boolean keepBackup = productTimers.size() > 0;
			
			if (slipFile.exists() && keepBackup) {
				backupLocator.copyLicenseFile(licFile);
			}
			
			File backupFile = backupLocator.getLicenseFile();
			
			//remove the backup when there are no product timers
			if (backupFile != null && backupFile.exists() && !keepBackup){
				backupFile.delete();
			}
			
			if (licFile.exists()) {
				licFile.delete();
			}
			
			//save to registry
			ByteArrayOutputStream regoutputBuffer = new ByteArrayOutputStream();
			// write runs a second time to fill the registry buffer, so setLastUsed on each timer's
			// product happens twice per save.
			write(regoutputBuffer);
			regoutputBuffer.close();
			byte[] rbuffer = regoutputBuffer.toByteArray();
			
			String filePath = null;
			try {
				filePath = slipFile.getCanonicalPath().toLowerCase();
			} catch (IOException e) {
				// in case getCanonicalPath() fails, try just
				// getAbsolutePath()
				filePath = slipFile.getAbsolutePath().toLowerCase();
			}
			
			// The copy in registry location B is written only when the write to A reports success.
			boolean storeResult = WinRegistryUtil.storeValue(registryKeyA,
						filePath.getBytes(), rbuffer);
			if (storeResult) {
				WinRegistryUtil.storeValue(registryKeyB, filePath.getBytes(),
						rbuffer);
			}
			
		} catch (IOException e) {
			// Every IOException above is reported as 7008 without the file.
			throw new SlipStateException(7008);
		} finally {
			if (fos != null){
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			fileLock.release();
		}	
	}

	// ----------------------------------------------------------------------------
	public synchronized void synch() throws SlipException {
		// Public entry point that persists the current state immediately.
		saveLicenses();
	}

	// ----------------------------------------------------------------------------
	public synchronized void loadBorrower(Product p) {
		OrderedProductInfo pi = (OrderedProductInfo) p;
		LicenseBorrower b = pi.getBorrower();
		// A borrower is created only once per license, and later calls return at once.
		if (b != null) {
			return;
		}
	
		int lserverType = pi.getLserverType();
		b = new LicenseBorrower(lserverType, sessionId, pi.getProductId(), pi.getSkuId(),
				pi.getBoundSerial());

		try {
			// A load failure is ignored, and the borrower is attached with whatever state it has.
			b.loadFrom(infoDir, false);
		} catch (Exception e) {
			// in case anything goes wrong while loading
			// borrower information
		}

		pi.setBorrower(b);
	}
	
	// ----------------------------------------------------------------------------
	public synchronized void storeBorrower(Product pi) throws SlipException {
		// Saves the borrower to infoDir, and writes the store too when it is missing. On any
		// failure the borrower's valid duration is set to 0 and SlipStateException 7016 is thrown.
		OrderedProductInfo opi = (OrderedProductInfo)pi;
		LicenseBorrower b = opi.getBorrower();
		if (b != null) {
			try {
				b.save(infoDir);
				if (slipFile != null && !slipFile.exists()) {
					synch();
				}
			} catch (Exception e) {
				b.setValidDuration(0);
				throw new SlipStateException(7016, b.getFullId());
			}
		}
	}
	
	public synchronized void saveBorrower(Product pi) {
		// Same as storeBorrower, except that a failure only sets the valid duration to 0 and does
		// not throw.
		OrderedProductInfo opi = (OrderedProductInfo)pi;
		LicenseBorrower b = opi.getBorrower();
		if (b != null) {
			try {
				b.save(infoDir);
				if (slipFile != null && !slipFile.exists()) {
					synch();
				}
			} catch (Exception e) {
				b.setValidDuration(0);
			}
		}
	}

	// ----------------------------------------------------------------------------
	public synchronized void touchBorrower(Product p, boolean save) throws SlipException {
		LicenseBorrower b = ((OrderedProductInfo) p).getBorrower();
		if (b != null) {
			try {
				// A failure sets the valid duration to 0 and throws 7016, this time as a plain
				// SlipException.
				b.persist(infoDir, save);
			} catch (Exception e) {
				b.setValidDuration(0);
				throw new SlipException(7016, b.getFullId());

			}
		}
	}

	// ----------------------------------------------------------------------------
	private void loadSlipFolders() {
		if (slipImportDir != null && slipImportDir.exists()) {
			importSlipsFrom(slipImportDir);
		}
		// The default directory is scanned only when it differs from the import directory. Slips
		// found in both are skipped by importSlip's contains check.
		if (defaultDir != null && !defaultDir.equals(slipImportDir)) {
			importSlipsFrom(defaultDir);
		}
	}

	// ----------------------------------------------------------------------------
	private void importSlipsFrom(File folder) {
		if (folder == null || !folder.isDirectory()) {
			return;
		}
		// .slip files, and reg*.txt / reg*.eml files
		File[] files = folder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				String pName = pathname.getName().toLowerCase();
				return pathname.isFile() 
					&& (pName.endsWith(".slip") 
					|| (pName.startsWith("reg") 
					&& (pName.endsWith(".txt") || pName.endsWith(".eml"))));
			}
		});
		// if the file could not be imported, leave it be
		for (int i = 0; i < files.length; i++) {
			try {
				// Imported as silent (snFired true) and without copying back to the import
				// directory. A .slip file must therefore allow silent import, or it fails with
				// 7010.
				importSlip(files[i], true, false);
			} catch (SanctException e) {
				// A file that fails is left in place and only becomes a level-1 warning, so the
				// load goes on.
				warnings.add(new WarningEntry(e, 1));
				if (Log.isEnabled()){
					Log.logException(importErrorFormat.format(new Object[] { files[i].getAbsolutePath()}), e);
				}
			}
		}
	}

	// ----------------------------------------------------------------------------
	private boolean isEnterpriseSlip(File fn) {
		SignedSlip sImpl;
		try {
			FileInputStream fis = new FileInputStream(fn);
			sImpl = new SignedSlip(fis);
			// Only the first license in the slip decides. Any error, including an unreadable file,
			// gives false.
			OrderedProductInfo[] pis = sImpl.getProductLicenseImpls();
			if (pis == null || pis.length <= 0) {
				return false;
			}
			return pis[0].isEnterpriseInfo();
		} catch (Exception e) {
			return false;
		}
	}

	// ............................................................................
	private synchronized void copyToSlipImportDir(File licensePackage) {
		File originalFile = licensePackage , backupFile = null;
		if (slipImportDir != null){
			backupFile = new File(slipImportDir, originalFile.getName());
		}
		try {
			// The file is copied into the import directory under its own name, but only when no
			// file with that name exists there yet and the source does not lie in the default
			// directory. Copy failures are ignored.
			if (backupFile != null && !backupFile.exists()
					&& !originalFile.getCanonicalFile().getParentFile()
							.getCanonicalPath().equals(defaultDir.getCanonicalPath())) {
				try {
					FileUtil.copyFile(originalFile, backupFile);
				} catch (IOException e) {
					// copy failures are ignored
				}
			}
		} catch (IOException e) {
			// ignore this exception
		}
	}

	// ............................................................................
	public void importSlip(File fn, boolean snFired) throws SanctException {
		// This overload always copies a successfully imported file into the import directory.
		importSlip(fn, snFired, true);
	}

	// ............................................................................
	public void importSlip(File fn, boolean snFired, boolean doBackup) throws SanctException {
		if (fn == null || !fn.exists() || fn.isDirectory()) {
			throw new SlipException(7001, fn);
		}
		String fName = fn.getName().toLowerCase();
		SignedSlip sImpl;
		// Every armored block in a text or mail file is imported as a user-initiated import
		// (snFired false), whatever the caller passed.
		if (fName.endsWith(".txt") || fName.endsWith(".eml")) {
			Vector slipPayload = readSlipStrings(fn);
			if (slipPayload == null || slipPayload.size() == 0) {
				throw new SlipException(7005, fn);
			}
			for (int i = 0; i < slipPayload.size(); i++) {
				importSlip((String) slipPayload.elementAt(i), false);
			}
		} else if (fName.endsWith(".slip")) {
			try {
				FileInputStream fis = new FileInputStream(fn);
				sImpl = new SignedSlip(fis);
				sImpl.setFileName(fn.getName());
				// A silent import needs a slip that allows silent import (7010). A user-initiated
				// import needs an importable slip (7009).
				if (snFired && !sImpl.isSilentImport()) {
					throw new SlipException(7010, fn);
				}
				if (!snFired && !sImpl.isImportable()) {
					throw new SlipException(7009, fn);
				}
				// The flag is inverted here, so the listener notification in the next method is on
				// for user-initiated imports and off for silent ones.
				importSlip(sImpl, !snFired);
			} catch (FileNotFoundException e) {
				throw new SlipException(7001, fn);
			} catch (IOException e) {
				throw new SlipException(7005, fn);
			} catch (SanctException e) {
				throw e;
			}
		} else {
			// Extensions other than .txt, .eml and .slip are rejected with 7005.
			throw new SlipException(7005, fn);
		}
		
		// The copy is made only after a successful import, since every failure above throws first.
		if (doBackup){
			copyToSlipImportDir(fn);
		}
	}

	// ............................................................................
	public void writeSlipToFile(LicensePackage slip)
			throws SanctException {
		// Without a usable import directory the slip is quietly not written.
		if (slipImportDir == null || !slipImportDir.isDirectory()) {
			return;
		}
		String fName = slip.getFileName();
		boolean hasFName = fName != null;
		// Slips without a file name get a hidden name of "." plus the current millis plus ".slip".
		if (fName == null) {
			fName = ".".concat(String.valueOf(System.currentTimeMillis())
					.concat(".slip")); // hidden slip file
		}
		File toWrite = new File(slipImportDir, fName);
		// A named slip always overwrites its file, while an unnamed slip never overwrites an
		// existing file.
		if (hasFName || !toWrite.exists()) {
			((SignedSlip)slip).writeSlipToFile(toWrite);
		}
	}

	// ............................................................................
	public void writeSlipToFile(String slipStr) throws SanctException {
		SignedSlip slip;
		try {
			slip = new SignedSlip(slipStr);
			// Only slips with a valid signature are written (7013). A parse failure gives 7002.
			if (!slip.verify()) {
				throw new SlipException(7013);
			}
			writeSlipToFile(slip);
		} catch (IOException e) {
			throw new SlipException(7002);
		} catch (SanctException e) {
			throw e;
		}
	}

	// ............................................................................
	public void importSlip(String slipString, boolean snFired) throws SanctException {
		SignedSlip sImpl;
		try {
			sImpl = new SignedSlip(slipString);
			// A silent import needs a slip that allows it (7012), and a user-initiated one needs
			// an importable slip (7011).
			if (snFired && !sImpl.isSilentImport()) {
				throw new SlipException(7012);
			}
			if (!snFired && !sImpl.isImportable()) {
				throw new SlipException(7011);
			}
			importSlip(sImpl, !snFired);
			// write the slip file
			if (snFired) {
				writeSlipToFile(sImpl);
			}
		} catch (IOException e) {
			throw new SlipException(7002);
		} catch (SanctException e) {
			throw e;
		}
	}

	// ............................................................................
	public void importSlip(LicensePackage slip, boolean snFired) throws SanctException {
		// Add-ons never enter productInfos through this path, only through importAddOn.
		if (slip.isAddOn()) {
			// add-on slips are handled by importAddOn
			return;
		}
		logLicensePackage(slip);
		// Verification runs before the lock is taken and may remove the slip's serial and throw.
		verifyLicensePackage(slip);
		boolean fire = false;
		synchronized (this) {
			boolean wasRaised = false;
			// A slip already in the list is not applied again, but the event and renewal steps
			// below still run.
			if (!slips.contains(slip)) {
				String tmpStr = slip.getOwnerFirstName();
				if (tmpStr != null && tmpStr.length() > 0) {
					userInfo.setValue("fn", tmpStr);
				}
				tmpStr = slip.getOwnerLastName();
				if (tmpStr != null && tmpStr.length() > 0) {
					userInfo.setValue("ln", tmpStr);
				}
				tmpStr = slip.getLicensedCompany();
				if (tmpStr != null && tmpStr.length() > 0) {
					userInfo.setValue("co", tmpStr);
				}
				// build the "productId_skuId" list of all licenses in the slip
				Product[] allPIs = slip.getProductLicenses();
				boolean validProdIdsExist = false;
				StringBuffer prodIdVal = new StringBuffer();
				for (int i = 0; i < allPIs.length; i++) {
					if (allPIs[i] != null) {
						if (i > 0) {
							prodIdVal.append("_");
						}
						prodIdVal.append(allPIs[i].getProductId()).append("_")
								.append(allPIs[i].getSkuId());
						validProdIdsExist = true;
					}
				}
				
				int activatedPIsCount = 0;
				
				for (int i = 0; i < allPIs.length; i++) {
					try {
						// A platform mismatch throws a SlipException, which is caught below and
						// only skips this license. Other SanctExceptions from the steps below
						// propagate and leave any licenses already added in place.
						checkPlatform(allPIs[i]);
	
						if (allPIs[i] != null){
							if (allPIs[i].getSerialNo() == null && validProdIdsExist
									&& prodIdVal != null && prodIdVal.length() > 0) {
								allPIs[i].setCustomAttribute("csid", prodIdVal.toString());
							}
						}
						
						String pkgTitle = slip.getPackageTitle();
						// Without a package title, the label becomes the product id label and sku
						// label joined by a space.
						if (pkgTitle == null){
							pkgTitle = allPIs[i].getProductIdLabel() + " " + allPIs[i].getSkuLabel();
						}
						allPIs[i].setCustomAttribute("pkgtitle", pkgTitle);
						
						if(allPIs[i].isESlip() && slip.getFileName() != null) {
							allPIs[i].setCustomAttribute("slipFileName", slip.getFileName());
						}
						
						// "locflag" records whether the slip was bound to a session: "1" for a
						// positive session lock, otherwise "0".
						String lsConnected = slip.getSessionLock() > 0 ? "1" : "0"; 
						allPIs[i].setCustomAttribute("locflag", lsConnected);
						
						// The timer record must be bound before the clock check, so persisted
						// usage is taken into account.
						bindProductTimer(allPIs[i]);
						
						((OrderedProductInfo)allPIs[i]).updateClockCheck();
						
						// addProductInfo returns true only for a plain add, not for a replacement
						// or a skipped license.
						if (addProductInfo((OrderedProductInfo) allPIs[i])) {
							wasRaised = true;
						}
						activatedPIsCount++;
					} catch (SlipException e) {
						// The object was not meant for this plaform, so continue
						continue;
					}
				}

				// none of the licenses in the slip fit this platform
				if (activatedPIsCount == 0){
					String serial = slip.getSerialNumber();
					if (serial != null) {
						this.removeSerial(serial, true);
						this.saveLicenses();
					}
					throw new SanctException(7014);
				}
				slips.addElement(slip);
			}
			// The slip-imported event fires outside the lock, and only for user-initiated imports
			// that newly added a license.
			if (snFired && wasRaised) {
				fire = true;
			}
		}
		
		if (fire) {
			notifySlipImported();
		}
		
		// During load this refresh is skipped, and load starts the renewal manager once at the end
		// instead.
		if (loadingLicenses == false && renewalManager != null) {
			renewalManager.refresh();
		}
	}

	private synchronized void bindProductTimer(Product p)
			throws SanctException {
		
		OrderedProductInfo pi = (OrderedProductInfo)p;
		
		if (pi != null) {
			// The tuple matches the one readState builds from stored records, so a persisted timer
			// finds its license again.
			ProductKeyTuple tuple = new ProductKeyTuple(
					pi.getProductId(), pi.getSkuId(), pi.getRandomKey());

			LicenseRecord record = (LicenseRecord) productTimers.get(tuple);

			// hand the stored record, if any, to the product instance
			pi.bindRecord(record);
			if (record != null){
				return;
			}
			// if no record exists, the product's own record is registered in the master list
			record = pi.getRecord();
			if (record != null) {
				productTimers.put(tuple, record);
			}
		}
	}

	// ............................................................................
	private Vector readSlipStrings(File slipFile) throws SlipException {
		try {
			// Read as ISO-8859-1, so every byte maps to one character whatever the platform
			// default is.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(
					slipFile), "ISO8859_1"));
			Vector slipStrings;
			try {
				slipStrings = new Vector();
				StringBuffer slipStr = new StringBuffer();
				String line;
				// lines ending in "-----" open and close a slip
				boolean insideSlip = false;
				// Lines ending in "-----" open or close a block, and the lines between them are
				// joined without line breaks. "-----BEGIN X-----", "ab", "cd", "-----END X-----"
				// gives one string "abcd". Text outside blocks and an unclosed last block are
				// dropped.
				while ((line = br.readLine()) != null) {
					boolean isTag = false;
					if (line.endsWith("-----")) {
						isTag = true;
						insideSlip = !insideSlip;
					}
					if (insideSlip && !isTag) {
						slipStr.append(line);
						continue;
					}
					if (isTag && !insideSlip) {
						slipStrings.addElement(slipStr.toString());
						slipStr.delete(0, slipStr.length());
					}
				}
			} finally {
				br.close();
			}
			return slipStrings;
		} catch (IOException e) {
			throw new SlipException(7005, slipFile);
		}
	}

	// ............................................................................
	private void checkPlatform(Product pi) throws SlipException {
		if (pi == null){
			return;
		}
		int pId = pi.getPlatformId();
		// Id 0 fits any system. Ids 1 to 6 require the os.name substring shown next to each id,
		// and any other id passes.
		if (pId != 0 &&
			((pId == 1
			&& System.getProperty("os.name").toLowerCase()
				.indexOf("windows") == -1)
			|| (pId == 3 && System
				.getProperty("os.name").toLowerCase().indexOf("linux") == -1)
			|| (pId == 4 && System
				.getProperty("os.name").toLowerCase().indexOf("mac os") == -1)
			|| (pId == 2 && System
				.getProperty("os.name").toLowerCase().indexOf("sunos") == -1)
			|| (pId == 6 && System
				.getProperty("os.name").toLowerCase().indexOf("aix") == -1)
			|| (pId == 5 && System
				.getProperty("os.name").toLowerCase().indexOf("hp-ux") == -1))) {
			throw new SlipException(7014);
		}
	}

	// ............................................................................
	private boolean hasReplaceResult(ReplaceExpression exp){
		boolean retVal = false;
		Object result = exp.getResult();
		// Only a Boolean result counts. A missing or other-typed result makes compareProducts fall
		// through to its ranking rules.
		if ( result != null 
				&& result instanceof Boolean ){
			retVal = true;
		}
		return retVal;
	}
	
	// ............................................................................
	protected boolean addProductInfo(OrderedProductInfo pi) throws SanctException {
		if (pi == null) {
			return false;
		}
		int prodId = pi.getProductId();
		int skuId = pi.getSkuId();
		
		boolean addPi = false;
		// A temporary license carrying "aainstanton" = "T" turns on instant-on in the shared
		// ProductConfiguration, which isActive then consults for every license.
		if (pi.isTemporary() && "T".equals(pi.getCustomAttributeValue("aainstanton"))){
			ProductConfiguration.getInstance().setInstantOn(true);
		}

		List products = getProductsByIds(prodId, skuId);
		
		// With no license of the same product and sku loaded, the new one is simply added.
		if (products == null || products.size() == 0){
			replaceProductInfo(null, pi);
			addPi = true;
		} else {
			boolean mustReplace = false, skip = false, replaced = false;
			for (Iterator it=products.iterator(); it.hasNext();){
				OrderedProductInfo opi = (OrderedProductInfo)it.next();
				mustReplace = false;
				
				// A descendant replaces the loaded license when its update level is newer. Without
				// an update level on the new license, more days left wins, and otherwise it is
				// skipped.
				if (pi.descendantOf(opi)) {
					// compare update levels when present, otherwise the days left
					String newMjVersion = pi.getCurrentUpdateLevel();
					String oldMjVersion = opi.getCurrentUpdateLevel();
					if (newMjVersion != null) {
						mustReplace = isNewerVersion(newMjVersion, oldMjVersion);
					} else {
						mustReplace = pi.getDaysLeft() > opi.getDaysLeft();	
					}
					if (!mustReplace) {
						skip = true;
					}
				} else if (opi.isTemporary() && !opi.isESlip() && pi.isESlip()) {
					mustReplace = true;
				} else if (opi.isESlip() && pi.isTemporary() && !pi.isESlip()) {
					skip = true;
				} else if (pi.eSlipDescendantOf(opi)){
					mustReplace = true;
				} else if (opi.eSlipDescendantOf(pi)){
					skip = true;
				}
				
				// A replacement keeps walking, so several loaded licenses can be replaced by one
				// new license.
				if (mustReplace) {
					replaceProductInfo(opi, pi);
					replaced = true;
					continue;
				}
				
				// A skip stops the walk, and the loaded license's timer is bound again so its
				// record stays the master.
				if (skip) {
					bindProductTimer(opi);
					break;
				}
			}
			
			// Added only when nothing was replaced or skipped, and only then does the method
			// report an add.
			if (!replaced && !skip){
				replaceProductInfo(null, pi);
				addPi = true;
			}
		}
		return addPi;
	}

	// ............................................................................
	private void replaceProductInfo(
			OrderedProductInfo productToReplace, OrderedProductInfo replacement)
			throws SanctException {
		
		if (productToReplace != null) {
			// A temporary license is just removed. Its serial is not touched.
			if (productToReplace.isTemporary()) {
				removeProductInfo(productToReplace, false);
			} else {
				// first get the serial number alive
				boolean isEnterprise = productToReplace.isEnterpriseInfo();
				if (isEnterprise){
					NetworkedLicense nl = productToReplace.getLicense();
					if (nl != null){
						String _hbcDomains = productToReplace.getCustomAttributeValue("hbtv");
						replacement.setLicense(nl);

						if (_hbcDomains != null){
							replacement.setCustomAttribute("hbtv", _hbcDomains);
						}
					}
				}
				// The old serial is put into the map again before removal, so the check below can
				// see it.
				SerialNumber sn = putSerial(productToReplace.getSerialNo());

				removeProductInfo(productToReplace, false);
				if (sn != null){
					// After the old license is gone, a non-enterprise serial with no remaining
					// non-naggy license counts as unregistered and is dropped.
					if (!isEnterprise && !isRegistered(sn)) {
						// if not productionized and not a corporate ones
						removeSerial(sn.getSerial());
					}
				}
			}
		
			LicenseRecord record = productToReplace.getRecord();

			if (record != null) {
				// The old license's timer record is released in both branches above.
				record.release();
			}
		}
		// The replacement is added only if its exact key is still free. Its serial is registered
		// first, then update preferences are applied, and event 1 fires only when notifyListeners
		// is on.
		if (!productInfos.containsKey(piKey.set(replacement.getProductId(), 
				replacement.getSkuId(), replacement.getRandomKey()))) {
			
			if (replacement.getSerialNo() != null){
				putSerial(replacement.getSerialNo());
			}
		
			productInfos.put(new PiKey(replacement.getProductId(), replacement.getSkuId(), 
					replacement.getRandomKey()), replacement);
			replacement.setLicenseUpdatePreference(licensePreferences);
			if (notifyListeners){
				fireProductChanged(1, replacement);
			}
		}
	}
	
	private boolean isNewerVersion(String newMjVersion, String oldMjVersion) {
		
		// A missing old level makes any present new level newer, and equal strings are never
		// newer.
		if (oldMjVersion == null) {
			return newMjVersion != null;	
		} else if (newMjVersion == null) {
			return false;
		} else if (newMjVersion.equals(oldMjVersion)) {
			return false;
		} else {
			
			int[] parsedNewMjVersion = parseVersionParts(newMjVersion);
			int[] parsedOldMjVersion = parseVersionParts(oldMjVersion);
			
			// Parts are compared left to right. "2.10" against "2.9" gives 10 > 9, so true. A
			// shorter new version loses once the old one has more parts, as with "2.1" against
			// "2.1.3", while "2.1.3" against "2.1" wins on length.
			for(int i = 0; i < parsedOldMjVersion.length; i++) {
				
				if (parsedNewMjVersion.length > i) {
					int newVal = parsedNewMjVersion[i];
					int oldVal = parsedOldMjVersion[i];
					if (newVal == oldVal) {
						continue;
					} else {
						return newVal > oldVal;					
					}
				} else {
					return false;
				}
			}
			return parsedNewMjVersion.length > parsedOldMjVersion.length;
		}
	}

	private int[] parseVersionParts(String majorVersion) {
		// StringTokenizer skips empty tokens, so "1..2" gives [1, 2]. Each token goes through
		// Transformer.parseInt with 0 as its second argument.
		StringTokenizer tokenizer = new StringTokenizer(majorVersion, ".");
		
		int[] retVal = new int[tokenizer.countTokens()];
		int idx = 0;
		
		while(tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			retVal[idx] = Transformer.parseInt(token, 0);
			idx++;
		}
		return retVal;
	}

	// ............................................................................
	public boolean isActive(Product pi) {
		if (pi == null){
			return false;
		}
		// With instant-on, a non-trial license without "aalevel" or "aasubexpdate" is inactive,
		// even before the expiry checks run.
		if (ProductConfiguration.getInstance().isInstantOn() 
				&& !pi.isTrial()
				&& pi.getCustomAttributeValue("aalevel") == null 
				&& pi.getCustomAttributeValue("aasubexpdate") == null){
			return false;
		}
		if ((pi.isTemporary() || pi.isTrial() || pi.isExactDate())
					&& pi.getCustomAttributeValue("xprd") != null) {
			return false;
		}
		// Enterprise licenses are active unless they are exact-date licenses with no days left.
		if (pi.isEnterpriseInfo()) {
			if (pi.isEnterpriseInfoExactDate()) {
				return pi.getDaysLeft() > 0;
			}
			return true;
		}
		if (pi.getDaysLeft() <= 0) {
			return false;
		}
		// A temporary license also needs a first-use time and some unregistered, non-trial serial
		// anywhere in the manager.
		if (pi.isTemporary()) {
			return (pi.getFirstUsed() > 0
					&& findUnregisteredSerial((OrderedProductInfo) pi) != null);
		} 
		// Other licenses with days left are active exactly when they carry a serial.
		String serial = pi.getSerialNo();
		if (serial != null) {
			return true;
		} 
		return false;
	}
	
	private SerialNumber findUnregisteredSerial(OrderedProductInfo pi){
		// The license argument is not consulted. Any unregistered non-trial serial satisfies the
		// check, in Hashtable enumeration order.
		SerialNumber sn;
		for (Enumeration e = serials.elements(); e.hasMoreElements();) {
			sn = (SerialNumber)e.nextElement();
			if (!isRegistered(sn) && !sn.isTrial()) {
				return sn;
			}
		}
		return null;
	}

	// ............................................................................
	public boolean isProductInHostMask(int productId, int hostProdMask) {
		// The bit index is productId / 1000 - 1. For productId 3005 and mask 4 the bit is 2, and
		// (4 & 4) >> 2 = 1, so the result is true.
		int bit = productId / 1000 - 1;
		return (hostProdMask & 1 << bit) >> bit != 0;
	}

	// ............................................................................
	private synchronized void verifyLicensePackage(LicensePackage slip) throws SanctException {
		if (slip == null) {
			throw new SlipException(7002);
		}
		// Envelope value "e.pt" must parse to 10, or the package is rejected with 7034 before its
		// signature is checked.
		int packageType = Transformer.parseInt(slip.getEnvelopeValue("e.pt"));
		if (packageType != 10){
			throw new SlipException(7034);
		}
		String serial = slip.getSerialNumber();
		boolean valid;
		try{
			valid = slip.verify();
		} catch (SanctException e){
			if (serial != null) {
				this.removeSerial(serial, true);
				licenseCheckFailed = true;
			}
			throw e;
		}

		if (!valid) {
			if (serial != null) {
				this.removeSerial(serial, true);
				licenseCheckFailed = true;
			}
			throw new SlipException(7003);
		}
		// The session lock is compared only when both the local session id and the slip's lock are
		// positive. A mismatch drops the serial and throws 7015.
		if (sessionId > 0 && slip.getSessionLock() > 0
				&& sessionId != slip.getSessionLock()) {
			if (serial != null) {
				this.removeSerial(serial, true);
				licenseCheckFailed = true;
			}
			throw new SlipException(7015);
		}
		String oemType = slip.getEnvelopeValue("oem.type");
		// An OEM slip must be of type "def" and name a path, product and vendor (7017). A matching
		// registration slip is then required.
		if (oemType != null) {
			if (!oemType.equals("def")) {
				throw new SlipException(7017);
			}
			String oemPath = slip.getEnvelopeValue("oem.path");
			String oemProd = slip.getEnvelopeValue("oem.product");
			String oemVendor = slip.getEnvelopeValue("oem.vendor");
			if (oemPath == null || oemProd == null || oemVendor == null) {
				throw new SlipException(7017);
			}
			verifyOemSlip(oemPath, oemProd, oemVendor);
		}
	}

	// ............................................................................
	private void verifyOemSlip(String oemPath, String oemProduct,
			String oemVendor) throws SlipException {
		
		// The path is resolved under the user's home. A missing file throws 7018, a read or parse
		// failure 7005, and an invalid signature 7003.
		File userDir = new File(System.getProperties().getProperty("user.home"));
		File reslip = new File(userDir, oemPath);
		if (reslip == null || !reslip.exists()) {
			throw new SlipException(7018);
		}
		BufferedReader br = null;
		SignedSlip sImpl = null;
		String slipStr = null;
		try {
			br = new BufferedReader(new FileReader(reslip));
			slipStr = br.readLine();
			br.close();
			sImpl = new SignedSlip(slipStr);
			br = null;
		} catch (Exception e) {
			throw new SlipException(7005, reslip);
		}
		boolean valid;
		try{
			valid = sImpl.verify();
		} catch (SanctException e){
			throw new SlipException(7018);
		}

		if (!valid) {
			throw new SlipException(7003);
		}
		String resType = sImpl.getEnvelopeValue("oem.type");
		String regProd = sImpl.getEnvelopeValue("oem.product");
		String regVendor = sImpl.getEnvelopeValue("oem.vendor");
		// The registration slip must be of type "reg" and name the same product and vendor,
		// otherwise 7018 is thrown.
		if (resType.equals("reg") && oemProduct.equals(regProd)
				&& oemVendor.equals(regVendor)) {
			// all OK -- carry on
			return;
		}
		throw new SlipException(7018);
	}

	// ----------------------------------------------------------------------------
	public synchronized void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}

	// ----------------------------------------------------------------------------
	public File getRootDir() {
		return rootDir;
	}

	// ----------------------------------------------------------------------------
	public synchronized void setDefaultDir(File defaultDir) {
		this.defaultDir = defaultDir;
	}

	// ----------------------------------------------------------------------------
	public File getDefaultDir() {
		return defaultDir;
	}
	
	// ----------------------------------------------------------------------------
	public File getInfoDir(){
		return infoDir;
	}
	
	public File getSlipImportDir(){
		return slipImportDir;
	}

	// ----------------------------------------------------------------------------
	public synchronized void setUserInfo(Registrant ui) {
		userInfo = ui;
	}

	// ----------------------------------------------------------------------------
	public Registrant getUserInfo() {
		return userInfo;
	}
	
	public synchronized int getSessionId(){
		// The id is generated lazily, and again whenever it is still 0.
		if (sessionId == 0){
			generateSessionId();
		}
		return sessionId;
	}

	// ----------------------------------------------------------------------------
	public synchronized int getRegistrationKey() throws SanctException{
		int id = getSessionId();
		// save the license store as soon as the key is given out
		if (id > 0 && !slipFile.exists()){
			synch();
		}
		return id;
	}

	// ----------------------------------------------------------------------------
	private void generateSessionId() {
		// nextInt(0xFFFFFF) returns 0 to 16777214. A 0 is treated as "not generated" and replaced
		// on the next getSessionId call.
		sessionId = new Random().nextInt(0x00FFFFFF);
	}

	// ----------------------------------------------------------------------------
	private void initLicenseStore() throws SlipException {
		LicenseFileLocator locator = new LicenseFileLocator(infoDir, defaultDir, isNodeLocked());
		// A null infoDir falls back to the locator's base directory, and if that is null too, 7030
		// is thrown.
		if (infoDir == null){
			infoDir = locator.getBaseDir();
		}
		if (infoDir == null) {
			throw new SlipException(7030, infoDir);
		}
		
		infoDirIsDirectory = infoDir.isDirectory();
		// The directory must be readable and writable. Otherwise 7030 is thrown before slipFile
		// and fileLock are set.
		lockUsable = infoDirIsDirectory && infoDir.canRead() && infoDir.canWrite();
		
		if (!lockUsable) {
			throw new SlipException(7030, infoDir);
		}
		slipFile = locator.getLicenseFile();
		
		// The lock is created on the store file itself and takes the current strong-locking
		// setting.
		fileLock = FileLockFactory.create(slipFile);
		fileLock.setStrongLocking(strongFileLocking);
	}

	// ----------------------------------------------------------------------------
	private void resolveSlipImportDir(File preferred) {
		  File chosen = preferred;

		  // if the preferred is null, or it does not exist, use default
		  if (preferred == null || !preferred.exists()) {
		    if (!isNodeLocked()) {
		      chosen = new File(System.getProperty("user.home"));
		    } else {
		    	chosen = defaultDir;
		    } 
		  }
		  // A missing directory is created with mkdirs. The result is not checked here, and init
		  // validates the directory afterwards.
		  slipImportDir = chosen;
		  if (!slipImportDir.exists()) {
			  slipImportDir.mkdirs();
		  }
	}

	// ----------------------------------------------------------------------------
	public synchronized void read(InputStream is) throws IOException {
		// The stream holds a checksum int, a length int (at most 1000000) and that many bytes. The
		// bytes are decrypted in place, and a checksum mismatch, such as one caused by a different
		// lock, is reported as a corrupted file.
		DataInputStream dis = new DataInputStream(is);
		int checksum = dis.readInt();
		int len = dis.readInt();
		if (len > 1000000){
			throw new IOException(Data.CORRUPTED_FILE);
		}
		byte[] bytes = new byte[len];
		dis.readFully(bytes);
		dis.close();
		if (decryptBytes(bytes) != checksum) {
			throw new IOException(Data.CORRUPTED_FILE);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		readState(bais);
	}

	// ----------------------------------------------------------------------------
	public synchronized void write(OutputStream os) throws IOException {
		// The state text is encrypted in place, and the returned checksum is written before the
		// length and the bytes. The caller's stream is closed at the end.
		DataOutputStream dos = new DataOutputStream(os);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeState(baos);
		baos.close();
		byte[] bytes = baos.toByteArray();
		dos.writeInt(encryptBytes(bytes));
		dos.writeInt(bytes.length);
		dos.write(bytes);
		dos.close();
	}

	// ---------------------------------------------------------------------
	private synchronized void readState(InputStream is)
			throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try {
			Hashtable newSerials = new Hashtable();
			Map newTimers = new HashMap();
			// first line: timer count, then optionally '$' user lock and '^' node lock
			String timerRec = br.readLine();
			String timerStr = "";
			int idx0 = timerRec.indexOf('$');
			int idx1 = timerRec.indexOf('^');
			if (idx0 == -1 && idx1 == -1){
				timerStr = timerRec;
			} else {
				if (idx0 != -1){
					timerStr = timerRec.substring(0,idx0);
					if (idx0 + 1 < timerRec.length()){
						userLockName = timerRec.substring(idx0 + 1);
					} else {
						userLockName = null;
					}
				} else if (idx1 != -1){
					timerStr = timerRec.substring(0,idx1);	
					if (idx1 + 1 < timerRec.length()){
						nodeLockName = timerRec.substring(idx1 + 1);
					} else {
						nodeLockName = null;
					}
				} else {
					timerStr = timerRec.substring(0, idx0);
					if (idx0 + 1 < idx1){
						userLockName = timerRec.substring(idx0 + 1, idx1);
					} else {
						userLockName = null;
					}
					
					if (idx1 + 1 < timerRec.length()){
						nodeLockName = timerRec.substring(idx1 + 1);
					} else {
						nodeLockName = null;
					}
				}
			}
			
			int len = 0;
			try{
				len = Integer.parseInt(timerStr);
			} catch (NumberFormatException e){
				throw new IOException(Data.CORRUPTED_FILE);
			}
		
			LicenseRecord record;
			for (int index = 0; index < len; index++) {
				record = readProductTimer(br);
				newTimers.put(new ProductKeyTuple(
						record.getProductId(), record.getSkuId(), 
						record.getRandomKey()), record);
			}
			// The next line is "count$sessionId", for example "3$4711". Without '$' the count
			// stands alone, and a session id is generated if none exists yet.
			String readSid = br.readLine();
			len = 0;
			int sidIdx = readSid.indexOf('$');
			if (sidIdx == -1) {
				len = Integer.parseInt(readSid);
				getSessionId();
			} else {
				len = Integer.parseInt(readSid.substring(0, sidIdx));
				sessionId = Integer.parseInt(readSid.substring(sidIdx + 1));
			}
			for (int index = 0; index < len; index++) {
				String serial = br.readLine();
				newSerials.put(serial, new Serial(serial));
			}
			// The new maps replace the old ones only after the whole parse succeeds. Any error
			// turns into a corrupted-file IOException and leaves serials and timers as they were.
			serials = newSerials;
			productTimers = newTimers;
		} catch (Exception e) {
			throw new IOException(Data.CORRUPTED_FILE);
		}
	}

	// ----------------------------------------------------------------------------
	private LicenseRecord readProductTimer(BufferedReader br)
			throws IOException, SanctException {
		TreeMap attr = new TreeMap();
		// Each record is a count line followed by that many key and value line pairs, sorted by
		// key in a TreeMap.
		int len = Integer.parseInt(br.readLine());
		for (int i = 0; i < len; i++) {
			attr.put(br.readLine(), br.readLine());
		}
		return new LicenseRecord(attr);
	}

	// ---------------------------------------------------------------------
	private synchronized void writeState(OutputStream os)
			throws IOException {
		// Mirrors readState: the timer count with the optional '$' user lock and '^' node lock,
		// the records, the serial count with '$' and the session id, then one unregistered serial
		// per line.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os));
		LicenseRecord[] pds = getProductTimerSet();
		int serSize;
		int pdSize = 0;
		if (pds != null) {
			pdSize = pds.length;
		}
		
		SerialNumber[] sns = getUnregisteredSerialSet();
		serSize = sns.length;
		
		bw.write(Integer.toString(pdSize));
		if (userLockName != null){
			bw.write('$' + userLockName);
		}
		
		if (nodeLockName != null){
			bw.write('^' + nodeLockName);
		}
		
		bw.write('\n');
		for (int i = 0; i < pds.length; i++) {
			writeProductTimer(bw, pds[i]);
		}
		bw.write(Integer.toString(serSize));
		bw.write('$' + Integer.toString(getSessionId()));
		bw.write('\n');
		
		for (int i = 0; i < sns.length; i++) {
			bw.write(sns[i].getSerial());
			bw.write('\n');
		}
		bw.close();
	}

	// ----------------------------------------------------------------------------
	private void writeProductTimer(BufferedWriter bw, LicenseRecord plr) throws IOException {
		OrderedProductInfo info = plr.getProductInfo(); 
		if (info != null){
			// Writing a record stamps its license's last-used time. An expired ('xprd') license
			// gets its timer reset first.
			info.setLastUsed();
			// an expired product always gets its timer reset
			if (info.getCustomAttributeValue("xprd") != null){
				plr.resetTimer();
			}
		}
		
		if (plr == null){
			return;
		}
		Iterator it = plr.attributeIterator();
		bw.write(Integer.toString(plr.attributeCount()));
		bw.write('\n');
		String key;
		while(it.hasNext()){
			key = (String)it.next();
			bw.write(key);
			bw.write('\n');
			bw.write(plr.getAttribute(key));
			bw.write('\n');
		}
	}

	// ----------------------------------------------------------------------------
	private int computeHashSeed() {
		// Adds each character of the current lock shifted left by 4 to hashSeed, so the lock "ab"
		// adds 97*16 + 98*16 = 3120. A store written under another user or host therefore fails
		// its checksum.
		int retVal = hashSeed;
		String lockStr = getNodeLockValue();
		if (!isNodeLocked()){
			lockStr = getUserLockKey();
		}
		if (lockStr == null || "".equals(lockStr)) {
			return retVal;
		}
		for (int i = 0; i < lockStr.length(); i++) {
			retVal += Math.abs(lockStr.charAt(i)) << 4;
		}
		return retVal;
	}

	// ----------------------------------------------------------------------------
	private int encryptBytes(byte[] bytes) {
		// Each byte is XORed with the top byte of a running state, then the encrypted byte is
		// folded into the state with XOR shifts. The final state, masked to 31 bits, is the
		// checksum.
		int internalVal = computeHashSeed();
		int firstByteShifted, currToEncrypt;
		for (int i = 0; i < bytes.length; i++) {
			firstByteShifted = internalVal >> 24 & 0xFF;
			bytes[i] ^= (byte) firstByteShifted;
			currToEncrypt = bytes[i];
			internalVal ^= currToEncrypt;
			internalVal ^= internalVal << 8;
			internalVal ^= internalVal << 16;
			internalVal ^= internalVal << 24;
		}
		return internalVal & MAX_INT_MASK;
	}

	// ----------------------------------------------------------------------------
	private int decryptBytes(byte[] bytes) {
		// The original, still-encrypted byte is folded into the state, so the state evolves
		// exactly as it did in encryptBytes and the checksums match for the same seed and content.
		int internalVal = computeHashSeed();
		int firstByteShifted;
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			firstByteShifted = internalVal >> 24 & 0xFF;
			bytes[i] ^= (byte) firstByteShifted;
			internalVal ^= b;
			internalVal ^= internalVal << 8;
			internalVal ^= internalVal << 16;
			internalVal ^= internalVal << 24;
		}
		return internalVal & MAX_INT_MASK;
	}
	
	public Span getSpanHelper(){
		return span;
	}
	
	// ............................................................................
	public NetworkedLicense createManualLicense(Product product) throws SanctException {		
		// The license is built with the current session id, which may be generated by this call.
		return ErrorTextHelper.createManualLicense(getSessionId(), product, this);
	}
	
	// ............................................................................
	public NetworkedLicense createLicense(Product pi, EventHandler handler, boolean checkout) throws SanctException {
		// The caller's handler is wrapped in an EventRelay bound to this manager before the
		// license is created.
		EventRelay eventRelay = new EventRelay(this, handler);
		return ErrorTextHelper.createLicense(getSessionId(), pi, this, eventRelay, checkout);
	}

	// ............................................................................
	public String getNetworkedErrorMsg(int errorCode){
		return ErrorTextHelper.getErrorText(errorCode);
	}
	
	// ............................................................................
	private void setFrameIcon(Frame parent, Image icon){
		Image frameIcon = icon;
		// Without an icon, the default image is loaded. A frame that rejects the icon is ignored.
		if (frameIcon == null){
			frameIcon = ImageLoader.load(SanctuaryState.class, "sanctuary.gif");
		} 
		try{
			parent.setIconImage(frameIcon); 
		} catch (Exception e){ 
			// some frames cannot take an icon
		}
	}
	
	// ............................................................................
	private Image loadFrameIcon(Frame parent, Class clazz, String fileName){
		Class cl = clazz;
		String iconPath = fileName;
		// A null class selects the default class and image, and the given file name is then
		// ignored. Any failure returns null.
		if (clazz == null){
			cl = SanctuaryState.class;
			iconPath = "sanctuary.gif";
		}
		try{
			Image retVal = ImageLoader.load(cl, iconPath);
			parent.setIconImage(retVal);
			return retVal;
		}catch (Exception e){
			return null;
		}
	}

	// ............................................................................
	public boolean launchWizard(int productId, int skuId, Frame parent, 
			Class imgLoadingClass, String imgLoadingPath){
		return launchWizard(productId, skuId, parent, imgLoadingClass, imgLoadingPath, null);
	}
	
	// ............................................................................
	public boolean launchWizard(int productId, int skuId, Frame parent, 
			Class imgLoadingClass, String imgLoadingPath, String lnfClassName){
		// Always returns true once the dialog has been shown.
		loadFrameIcon(parent, imgLoadingClass, imgLoadingPath);
		RegistrationDialog.applyLookAndFeel(lnfClassName);
		RegistrationDialog  reg = new RegistrationDialog(this, parent, 
				productId, skuId, -1, false);
		reg.setVisible(true);
		return true;
	}
	
	public boolean launchWizard(int productId, int skuId, Frame parent, 
			Image icon, String lnfClassName){
		setFrameIcon(parent, icon);
		RegistrationDialog.applyLookAndFeel(lnfClassName);
		RegistrationDialog  reg = new RegistrationDialog(this, parent, 
				productId, skuId, -1, false);
		reg.setVisible(true);
		return true;
	}
	
	// ............................................................................
	public void launchInfoEditor(int productId, int skuId, Frame parent, 
			Class imgLoadingClazz, String imgLoadingPath){
		launchInfoEditor(productId, skuId, parent, imgLoadingClazz, imgLoadingPath,
				null, FEATURE_GENERAL);
	}
	
	public void launchInfoEditor(int productId, int skuId, Frame parent, 
			Class imgLoadingClazz, String imgLoadingPath, int style){
		launchInfoEditor(productId, skuId, parent, imgLoadingClazz, 
				imgLoadingPath, null, style);
	}
	
	// ............................................................................
	public void launchInfoEditor(int productId, int skuId, Frame parent, 
			Class imgLoadingClazz, String imgLoadingPath, String lnfClassName,  int style){
		Image icon = loadFrameIcon(parent, imgLoadingClazz, imgLoadingPath);
		InfoEditorDialog.applyLookAndFeel(lnfClassName);
		// The editor is disposed as soon as setVisible returns.
		InfoEditorDialog editor = new InfoEditorDialog(parent, this,
				productId, skuId, -1, true, icon, style);
		editor.setVisible(true);
		editor.dispose();
	}
	
	public void launchInfoEditor(int productId, int skuId, Frame parent, 
			Class imgLoadingClazz, String imgLoadingPath, String lnfClassName){
		launchInfoEditor(productId, skuId, parent, imgLoadingClazz, imgLoadingPath,
				lnfClassName, FEATURE_GENERAL);
	}

	// ............................................................................
	public void launchInfoEditor(int productId, int skuId, Frame parent, 
			Image icon, String lnfClassName){
		launchInfoEditor(productId, skuId, parent, icon,
				lnfClassName, FEATURE_GENERAL);
	}
	
	public void launchInfoEditor(int productId, int skuId, Frame parent, 
			Image icon, String lnfClassName, int style){
		setFrameIcon(parent, icon);
		InfoEditorDialog.applyLookAndFeel(lnfClassName);
		InfoEditorDialog editor = new InfoEditorDialog(parent, 
				this, productId, skuId, -1, true, icon, style);
		editor.setVisible(true);
		editor.dispose();
	}
	
	public void launchTextWizard(int productId, int skuId){
		// When the text wizard cannot be launched, its instructions are printed to standard
		// output, wrapped at 80 columns.
		if (!TextWizard.launch(this, productId, skuId, -1)){
			System.out.println(getTextWizardInstructions( 80));
		}
	}
	
	public String getTextWizardInstructions(int breakAt){
		return TextWizard.formatInstructions(TextWizard.buildInstructions(this), breakAt);
	}
	
	public boolean askTextWizardQuestion(String question, String defaultVal, 
			String groupName, Boolean isRequired){
		return TextWizard.ask(question, defaultVal, groupName, isRequired);
	}

	// ............................................................................
	public Vector registerLocal(String serial, String compSerial, String userName,
			String streetAddr, String cityAddr, String orgName, String contactName,
			String country, String dbInfoURL) {

		Vector response = new Vector();
		// Serials are upper-cased and registered locally before the server is asked, so a failed
		// registration leaves the serial in the map. A null from putSerial returns code -1 with
		// the invalid-serial message.
		if (serial != null) {
			serial = serial.toUpperCase();
		}
		if (compSerial != null) {
			compSerial = compSerial.toUpperCase();
		}
		if (this.putSerial(serial) == null) {
			response.add(0, new Integer(-1));
			response.add(1, Messages.getString("InvalidSerialNumber"));
			return response;
		}

		RegistrationInfo info = null;
		// Organisation details are sent only when both the organisation and the contact name are
		// non-blank.
		if (orgName != null && orgName.trim().length() > 0
				&& contactName != null && contactName.trim().length() > 0) {
			info = new RegistrationInfo(orgName, contactName, country, dbInfoURL);
		}
		RegistrationClient client = new RegistrationClient();
		client.setRegistrationInfo(info);
		client.setMode(1);
		client.setSessionId(this.getSessionId());
		SerialRequestItem[] items = new SerialRequestItem[1];
		items[0] = new SerialRequestItem(serial, compSerial);
		client.setRequest(new RegistrationRequest(userName, streetAddr, cityAddr));

		String resp = client.send(items);
		if (resp == null) {
			response.add(0, new Integer(client.getErrorCode()));
			response.add(1, client.getErrorMessage());
			return response;
		}

		boolean success = client.checkResponse(resp);

		// On success the first returned slip is imported as a user-initiated import. The result is
		// code 0 with a message that includes the package title, or null when the slip has no
		// title.
		if (success) {
			SignedSlip[] slips = client.getSlips();
			if (slips == null) {
				response.add(0, new Integer(client.getErrorCode()));
				response.add(1, client.getErrorMessage());
				return response;
			}

			SignedSlip slip = slips[0];
			try {
				importSlip(slip, false);
			} catch (Exception e) {
				// An import failure is reported as code -1 with the exception message followed by
				// the slip's serial.
				response.add(0, new Integer(-1));
				response.add(1, e.getMessage() + " "
						+ slip.getEnvelopeValue("licensed.serialno") + '\n');
				return response;
			}
			String packageTitle = slip.getPackageTitle();
			if (packageTitle != null && packageTitle.length() > 0) {
				response.add(0, new Integer(0));
				response.add(1, Messages.getString("RegistrationSuccessful") + packageTitle);
				return response;
			}
			return null;
		} else {
			response.add(0, new Integer(client.getErrorCode()));
			response.add(1, client.getErrorMessage());
			return response;
		}
	}

	/**
	 * Registers on behalf of another session id and does not import anything. Slot 2 carries the
	 * license text, or "" on any failure.
	 */
	public Vector registerRemote(String serial, String compSerial,
			String userName, String streetAddr, String cityAddr, String orgName,
			String contactName, String country, String dbInfoURL, int sessionId) {

		Vector response = new Vector();
		if (serial != null) {
			serial = serial.toUpperCase();
		}
		if (compSerial != null) {
			compSerial = compSerial.toUpperCase();
		}
		if (this.putSerial(serial) == null) {
			response.add(0, new Integer(-1));
			response.add(1, Messages.getString("InvalidSerialNumber"));
			response.add(2, "");
			return response;
		}

		RegistrationInfo info = null;
		if (orgName != null && orgName.trim().length() > 0
				&& contactName != null && contactName.trim().length() > 0) {
			info = new RegistrationInfo(orgName, contactName, country, dbInfoURL);
		}
		RegistrationClient client = new RegistrationClient();
		client.setRegistrationInfo(info);
		client.setMode(1);
		client.setSessionId(sessionId);
		SerialRequestItem[] items = new SerialRequestItem[1];
		items[0] = new SerialRequestItem(serial, compSerial);
		client.setRequest(new RegistrationRequest(userName, streetAddr, cityAddr));

		String resp = client.send(items);
		if (resp == null) {
			response.add(0, new Integer(client.getErrorCode()));
			response.add(1, client.getErrorMessage());
			response.add(2, "");
			return response;
		}

		boolean success = client.checkResponse(resp);

		if (success) {
			SignedSlip[] slips = client.getSlips();
			// Exactly one slip must come back, otherwise the client's error is returned.
			if (slips == null || slips.length != 1) {
				response.add(0, new Integer(client.getErrorCode()));
				response.add(1, client.getErrorMessage());
				response.add(2, "");
				return response;
			}

			String licenseText = client.getLicenseText();
			response.add(0, new Integer(0));
			response.add(1, "");
			response.add(2, licenseText);
			return response;
		} else {
			response.add(0, new Integer(client.getErrorCode()));
			response.add(1, client.getErrorMessage());
			response.add(2, "");
			return response;
		}
	}
	
	public int updateDeployment(Product product, long newAppId, String username, 
			String hostname){
		// Starts at 10 and becomes 21 when the manual license cannot be created. Otherwise it
		// holds the first non-zero result of checkout or borrow, or 0.
		int retVal = 10;
		OrderedProductInfo pi = (OrderedProductInfo)product;
		NetworkedLicense license = null;
		try{
			license = createManualLicense(product);
		}catch (SanctException e){
			retVal = 21;
		}
		if (license != null){
			if (username != null){
				license.setCoUserName(username);
			}
			if (hostname != null){
				license.setCoHostName(hostname);
			}
			retVal = license.checkout();
			if (retVal == 0){
				retVal = license.borrow(newAppId);
				// After a successful borrow the license is marked as used and the borrower is
				// switched and stored. If storing fails, the license id is set to 0 and the
				// borrower is switched anyway. Check-in always follows a successful checkout.
				if (retVal == 0){
					product.setLastUsed(true);
					try{
						pi.changeBorrower(license);
						storeBorrower(pi);
					}catch (Exception  e){
						license.setLicenseId(0);
						pi.changeBorrower(license);
					}
				}
				license.checkin();
			}
		}
		return retVal;
	}
	// ............................................................................
	public boolean addListener(IProductChangeListener listener){
		// The list is created on first use. Null listeners and listeners added during a dispatch
		// are not stored, and false is returned.
		if (productListeners == null){
			// lazy collection creation
			productListeners = Collections.synchronizedList(new ArrayList(5));
		}
		if (listener == null){
			return false;
		}
		if (listenersEnabled){
			return productListeners.add(listener);
		}
		return false;
	}
	
	// ............................................................................
	public void removeListener(IProductChangeListener listener){
		if (productListeners == null){
			return;
		}
		if (listener == null){
			return;
		}
		// A removal requested while events are being dispatched is ignored.
		if (listenersEnabled){
			productListeners.remove(listener);
		}
	}
	
	// ............................................................................
	private void fireProductChanged(int event, Product product){
		if (productListeners == null){
			return;
		}
		// Holds the synchronized list's own monitor, so other threads cannot change the list
		// meanwhile. Event 1 is sent for added licenses and 2 for removed ones.
		synchronized(productListeners){
			IProductChangeListener listener;
			listenersEnabled = false;
			for (Iterator it=productListeners.iterator(); it.hasNext();){
				listener = (IProductChangeListener)it.next();
				if (listener != null){
					listener.handleEvent(event, product);
				}
			}
		}
		// Re-enabled after the loop, outside the synchronized block.
		listenersEnabled = true;
	}
	
	// ............................................................................
	private void fireSerialChanged(int event, SerialNumber sn){
		if (productListeners == null){
			return;
		}
		// Event 1 comes from putSerial for a new serial, and event 2 from removeSerial.
		synchronized(productListeners){
			IProductChangeListener listener;
			listenersEnabled = false;
			for (Iterator it=productListeners.iterator(); it.hasNext();){
				listener = (IProductChangeListener)it.next();
				if (listener != null){
					listener.handleEvent(event, sn);
				}
			}
		}
		listenersEnabled = true;
	}
	
	// ............................................................................
	private void notifySlipImported(){
		if (productListeners == null){
			return;
		}
		// Sent at most once per imported slip, after the import lock has been released.
		synchronized(productListeners){
			IProductChangeListener listener;
			listenersEnabled = false;
			for (Iterator it=productListeners.iterator(); it.hasNext();){
				listener = (IProductChangeListener)it.next();
				if (listener != null){
					listener.handleEventSlipImported();
				}
			}
		}
		listenersEnabled = true;
	}
	// ............................................................................
	private void logSystemInfo(){
		if (!Log.isEnabled()){
			return;
		}
		Log.logLine("----------------------------------------");  //$NON-NLS-1$
		Log.logLine("Operating System:" + System.getProperty("os.name")); //$NON-NLS-1$  //$NON-NLS-2$
		Log.logLine("Current User:" + System.getProperty("user.name")); //$NON-NLS-1$  //$NON-NLS-2$
		// Calling getSessionId here can generate the session id if none exists yet.
		Log.logLine("System Registration Key: " + this.getSessionId()); //$NON-NLS-1$
		if (isNodeLocked()){
			Log.logLine("Node Lock: " + getNodeLockValue()); //$NON-NLS-1$
		} else {
			Log.logLine("User Lock: " + getUserLockKey()); //$NON-NLS-1$
		}
		Log.logLine(""); //$NON-NLS-1$
		Log.logLine("----------------------------------------");
		logUnregisteredSerials();
	}
	
	// ............................................................................
	private void logUnregisteredSerials(){
		if(!Log.isEnabled()){
			return;
		}
		SerialNumber snImpl;
		// Unregistered serials are numbered from 1 in the log.
		SerialNumber[] snArray = getUnregisteredSerialSet();
		if(snArray != null && snArray.length > 0){
			Log.logLine("Unregistered Serial Numbers"); //$NON-NLS-1$
			for(int i=0; i<snArray.length; i++){
				snImpl = snArray[i];
				Log.logLine("Unreg #" + (i + 1) + ' ' + snImpl.getSerial());
			}
			Log.logLine("----------------------------------------");
		}
	}
	
	// ............................................................................
	private void logAttributes(String[] attrs, Product pi, boolean toLogStdAttrs){
		if (attrs == null){
			return;
		}
		StringBuffer buffer = new StringBuffer();
		Log.logLine("");
		Date dt = new Date();
		for(int i=0; i<attrs.length; i++){
			buffer.delete(0, buffer.length());
			String key = attrs[i];
			buffer.append(key).append(" = "); //$NON-NLS-1$
			if (toLogStdAttrs){
				String val = pi.getStandardAttributeValue(key);
				// The standard attribute "xpdate" and the custom attribute "crd" are logged as
				// dates built from their millisecond values, reusing one Date object.
				if (key.equals("xpdate")){ //$NON-NLS-1$
					val = formatDate(dt, val);
				}
				buffer.append(val);
			} else {
				String val = pi.getCustomAttributeValue(key);
				if (key.equals("crd")){ //$NON-NLS-1$
					val = formatDate(dt, val);
				}
				buffer.append(val);	
			}
			Log.logLine(buffer.toString());
		}
	}
	
	// ............................................................................
	private void logLicensePackage(LicensePackage slip) {
		if (slip == null){
			return;
		}
		try{
			Log.logLine("");
			StringBuffer lpAttr = new StringBuffer();
			Log.logLine("");
			lpAttr.append("License: "); //$NON-NLS-1$
			String title = slip.getPackageTitle();
			if (title != null){
				lpAttr.append(title);
			}
			Log.logLine(lpAttr.toString());
			// The mismatch message is logged only when the slip carries a positive session lock
			// that differs from the session id. Logging errors are swallowed.
			if (this.getSessionId() != slip.getSessionLock() 
					&& slip.getSessionLock() > 0){
				Log.logLine(SlipManager.REGISTRATION_KEY_MISMATCH_MESSAGE);
			}
			Log.logLine(SlipManager.REGISTRATION_KEY_LABEL + " = " + slip.getSessionLock());
			if (slip.getSerialNumber() != null){
				Log.logLine(SERIAL_NUMBER_LABEL + " = " + slip.getSerialNumber());
			}
		}catch (Throwable t){

		}
	}
	
	// ............................................................................
	private String formatDate(Date dt, String time){
		// The given Date object is changed in place, and its string form is returned.
		dt.setTime(Transformer.parseLong(time));
		return dt.toString();
	}

	// ............................................................................
	public void setLicenseUpdatePreferences(ILicenseUpdatePreferences preferences){
		// Applied to each license added afterwards by replaceProductInfo.
		licensePreferences = preferences;
	}

	public int compareProducts(Product o1, Product o2){
		// A positive result means o2 is preferred, as findProductInfo relies on. Licenses of
		// different products, or the same object, compare as 0. An inactive o1 gives 1, otherwise
		// an inactive o2 gives -1.
		if (o1.getProductId() != o2.getProductId() || o1 == o2) {
			// if these do not correspond to the same product -
			// do not compare them
			return 0;
		}

		if (!isActive(o1)) {
			return 1;
		}
		if (!isActive(o2)) {
			return -1;
		}
		
		// A "replaceExpr" on o2 is evaluated against o1, and a true result prefers o1.
		String replExpr = o2.getCustomAttributeValue("replaceExpr");
		if (replExpr != null){
			// the expression is evaluated in inverse order
			ReplaceExpression exp = new ReplaceExpression(o2, o1, replExpr);
			if (hasReplaceResult(exp)){
				return ((Boolean)exp.evaluate()).booleanValue() ? -1 : 1; 
			}
		}
		
		// A lower priority rank wins. After that the higher sku wins, then more borrowed time
		// left, then more days left.
		int rank1 = productPriorityRank(o1);
		int rank2 = productPriorityRank(o2);
		if (rank1 != rank2) {
			return rank1 - rank2;
		}
		if (o1.getSkuId() != o2.getSkuId()) {
			return o2.getSkuId() - o1.getSkuId();
		}
		if (o1.getTermTypeId() == 7) {
			loadBorrower(o1);
		}
		if (o2.getTermTypeId() == 7) {
			loadBorrower(o2);
		}
		long timeDiff = o2.getBorrowedMillisLeft() - o1.getBorrowedMillisLeft();
		if (timeDiff > 0) {
			return 1;
		} else if (timeDiff < 0) {
			return -1;
		} 
		int daysLeftDiff = o2.getDaysLeft() - o1.getDaysLeft();
		if (daysLeftDiff != 0) {
			return daysLeftDiff;
		}
		return 0;
	}
	
	private int productPriorityRank(Product pi) {
		// A temporary license ranks 5, plus 2 for an eSlip and 1 for naggy, so at most 8. Other
		// ranks are 1 for a plain license, 2 for a trial, 3 for enterprise and 4 for enterprise
		// with license type 0.
		if (pi.isTemporary()) {
			int rank = 5;
			if (pi.isESlip()) {
				rank += 2;
			}
			if (pi.isNaggy()) {
				rank++;
			}
			return rank;
		}
		if (!pi.isEnterpriseInfo()) {
			if (pi.isTrial()) {
				return 2;
			}
			return 1;
		}
		if (pi.getLicenseType() == 0) {
			return 4;
		}
		return 3;
	}
	
	private void startRenewal(ILicenseRenewalListener listener, ILicenseRenewalPreferences preferences, Set<Integer> eSlipIds){
		// Without caller preferences, a shared RenewalPreferences instance is created once and
		// reused.
		if(preferences == null){
			if (renewalPreferences == null) {
				renewalPreferences = new RenewalPreferences();
			}
			preferences = renewalPreferences;
		}
		if(renewalManager == null){
			// The manager is built only once. Later calls just swap the listener and preferences,
			// and their eSlipIds are not used.
			LicenseRenewalState initialState = new LicenseRenewalState(this, eSlipIds);	
			renewalManager = new RenewalManager(this, initialState, listener, preferences);
		} else {
			renewalManager.setListener(listener);
			renewalManager.setPreferences(preferences);
		}
	}
	
	private void releaseRenewal(){
		// The manager is stopped and both references are dropped, so the next enable builds fresh
		// instances.
		if(renewalManager != null){
			renewalManager.stop();
			renewalManager = null;
		}
		if(renewalPreferences != null){
			renewalPreferences = null;
		}
	}
	
	public void configSilentActivation(boolean enabled, ILicenseRenewalListener listener, ILicenseRenewalPreferences preferences, Set<Integer> eSlipIds){
		if(enabled){
			startRenewal(listener, preferences, eSlipIds);
		} else {
			releaseRenewal();
		}
	}

	public void load() throws SanctException {
		// If loadLicenses throws, the exception leaves before loadingLicenses is reset and before
		// renewal starts.
		loadingLicenses = true;
		loadLicenses();
		loadingLicenses = false;
		
		if (renewalManager != null) {
			renewalManager.start();
		}
	}
	
	
}
