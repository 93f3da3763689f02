package com.tormevo.sanctuary.c8;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Class handling startup license selection
 * 
 */
public class ProductConfiguration {
	/**
	 * Instance
	 */
	private final static ProductConfiguration instance = new ProductConfiguration();

	/**
	 * Map of configuration items. The Integer key is the product ID of the top
	 * level product. The IProductConfigurationItem is the particular
	 * configuration item configured for a product.
	 */
	private Map<Integer, List<IProductConfigurationItem>> configurations = new ConcurrentHashMap<Integer, List<IProductConfigurationItem>>();

	/**
	 * License filters organized by product ID
	 */
	private Map<Integer, ILicenseFilter> licenseFilters = new ConcurrentHashMap<Integer, ILicenseFilter>();

	/**
	 * Whether to use instant-on mode
	 */
	private volatile boolean instantOn = false;

	/**
	 * Preference nodes prefs path
	 */
	public static final String LICENSE_SELECTION_PATH = "com/lanronia/licenseselection";

	/**
	 * The show license string preference
	 */
	public static final String STARTUP_SHOW = "STARTUP_SHOW";

	/**
	 * rndKey preference string
	 */
	public static final String RND_KEY = "_rndKey";

	/**
	 * Gets the instance
	 * 
	 * @return The instance
	 */
	public static ProductConfiguration getInstance() {
		// The instance is created eagerly during class initialization, so no lazy-init locking is
		// needed.
		return instance;
	}

	/**
	 * Gets the configurations for a particular product
	 * 
	 * @param topLevelProductId
	 *            The product ID to get configuration for
	 * 
	 * @return A list of configuration items
	 */
	public List<IProductConfigurationItem> getConfigurations(int topLevelProductId) {
		// This returns null when nothing is configured for the ID. The list returned is the stored
		// list, not a copy.
		return configurations.get(topLevelProductId);
	}

	/**
	 * Gets the configurations
	 * 
	 * @return A map containing configurations organized by product ID
	 */
	public Map<Integer, List<IProductConfigurationItem>> getConfigurations() {
		// This returns the live concurrent map, so changes made by callers affect every user of
		// the singleton.
		return configurations;
	}

	/**
	 * Sets the configuration for a particular product
	 * 
	 * @param topLevelProductId
	 *            The product ID to set the configuration for
	 * @param _configurations
	 *            The configurations
	 */
	public void setConfiguration(int topLevelProductId, List<IProductConfigurationItem> _configurations) {
		// This replaces the whole list for the ID. ConcurrentHashMap rejects a null list with
		// NullPointerException.
		configurations.put(topLevelProductId, _configurations);
	}

	/**
	 * Gets the license filter for a particular product
	 * 
	 * @param topLevelProductId
	 *            The product ID to get the license filter for
	 * 
	 * @return The license filter
	 */
	public ILicenseFilter getLicenseFilter(int topLevelProductId) {
		return licenseFilters.get(topLevelProductId);
	}

	/**
	 * Gets the license filters
	 * 
	 * @return A map of license filters organized by product ID
	 */
	public Map<Integer, ILicenseFilter> getLicenseFilters() {
		return licenseFilters;
	}

	/**
	 * Sets the license filter for a particular product
	 * 
	 * @param topLevelProductId
	 *            The product ID to set the license filter for
	 * @param licenseFilter
	 *            The license filter to set to
	 */
	public void setLicenseFilter(int topLevelProductId, ILicenseFilter licenseFilter) {
		// A null filter is rejected with NullPointerException, so there is no way to store "no
		// filter".
		licenseFilters.put(topLevelProductId, licenseFilter);
	}

	/**
	 * Gets the product IDs that are configured
	 * 
	 * @return The product IDs
	 */
	public int[] getProductIds() {
		// This takes a snapshot of the keys; their order is not specified.
		Integer[] ints = configurations.keySet().toArray(new Integer[0]);
		int[] pids = new int[ints.length];
		for (int j = 0; j < pids.length; j++) {
			pids[j] = ints[j].intValue();
		}

		return pids;
	}

	/**
	 * Gets whether the representing product/sku is a skuless entitlement,
	 * judged by the first configuration item.
	 * 
	 * @param topLevelProductId
	 *            The product ID for filtering
	 * 
	 * @return True if the configured product is skuless
	 */
	public boolean isSkuless(int topLevelProductId) {
		boolean skuless = false;
		List<IProductConfigurationItem> c = configurations.get(topLevelProductId);

		// Only the first item is checked, so a mixed list is judged by its head.
		if (c != null && c.size() > 0) {
			IProductConfigurationItem item = c.get(0);
			skuless = item.isSkuless();
		}

		return skuless;
	}

	/**
	 * Gets whether to ignore the product config and use an "instant-on" model
	 * 
	 * @return True to use instant-on
	 */
	public boolean isInstantOn() {
		return instantOn;
	}

	/**
	 * Sets whether the entire startup should use instant-on model
	 * 
	 * @param instantOn
	 *            Whether to use instant-on.
	 */
	public void setInstantOn(boolean instantOn) {
		this.instantOn = instantOn;
	}

	/**
	 * Stores whether license selection dialog should show when coming up for
	 * a given product.
	 * 
	 * @param showAtStartup
	 *            True to show at startup
	 * @param productId
	 *            The product ID to store for
	 */
	public static void storeStartupShow(boolean showAtStartup, int productId) {
		// Each product has its own node, for example LICENSE_SELECTION_PATH + "/42" for product
		// 42.
		Preferences p = Preferences.userRoot().node(LICENSE_SELECTION_PATH + "/" + productId);

		p.put(STARTUP_SHOW, Boolean.toString(showAtStartup));

		try {
			p.flush();
		} catch (BackingStoreException ex) {
			// A failed flush is only printed. The value may still sit in memory without being
			// persisted.
			ex.printStackTrace();
		}
	}

	/**
	 * Checks whether we should show any of the given set of products in
	 * startup mode.
	 * 
	 * @param typeProductIds
	 *            The top level product IDs passed on startup
	 * 
	 * @return True if we should show at startup
	 */
	public static boolean shouldShowAtStartup(Integer[] typeProductIds) {
		// Each element is unboxed here, so a null element throws NullPointerException.
		for (int typeProductId : typeProductIds) {
			if (ProductConfiguration.shouldShowAtStartup(typeProductId)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether the given configuration item (presumably) should show at
	 * startup.
	 * 
	 * @param topLevelProductId
	 *            The configuration item topLevelProduct ID
	 * 
	 * @return True if we should show at startup
	 */
	public static boolean shouldShowAtStartup(Integer topLevelProductId) {
		Preferences p = Preferences.userRoot().node(LICENSE_SELECTION_PATH + "/" + topLevelProductId);

		// A product whose value was never stored does not show at startup.
		return p.getBoolean(STARTUP_SHOW, false);
	}

	/**
	 * Clears the previous selection, if any, for the product configuration of
	 * the given product ID
	 * 
	 * @param topLevelProductId
	 *            The product ID to clear the selection
	 */
	public static void clearPreviousSelection(int topLevelProductId) {
		Preferences p = Preferences.userRoot().node(LICENSE_SELECTION_PATH + "/" + topLevelProductId);

		try {
			// This removes every key for the product, both STARTUP_SHOW and RND_KEY. Nothing is
			// flushed here.
			p.clear();
		} catch (BackingStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stores the rndKey for the selected configuration item as part of the
	 * current selection
	 * 
	 * @param productId
	 *            The product ID selected
	 * 
	 * @param rndKey
	 *            The selected rndKey
	 */
	public static void storeRndKey(int productId, String rndKey) {
		Preferences p = Preferences.userRoot().node(LICENSE_SELECTION_PATH + "/" + productId);

		// Preferences.put throws NullPointerException for a null rndKey.
		p.put(RND_KEY, rndKey);

		try {
			p.flush();
		} catch (BackingStoreException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Gets a stored random key
	 * 
	 * @param productId
	 *            The top-level product ID
	 * 
	 * @return The random key selected
	 */
	public static String getStoredRndKey(int productId) {
		Preferences p = Preferences.userRoot().node(LICENSE_SELECTION_PATH + "/" + productId);

		// This returns null when no key has been stored.
		return p.get(RND_KEY, null);
	}

	/**
	 * Ctor
	 */
	private ProductConfiguration() {
	}

	/**
	 * Function check if license selection dialog should be displayed to give
	 * user an option to choose licenses
	 * 
	 * @param licenses
	 *            Map of licenses to check, keyed by top-level product ID
	 * @param respectLicensePersistence
	 *            Not consulted by this check
	 * 
	 * @return boolean whether should show license selection dialog
	 */
	public boolean shouldDisplayLicenseSelection(Map<Integer, List<Product>> licenses, boolean respectLicensePersistence) {

		// With no licenses the dialog never shows.
		if (licenses == null || licenses.size() == 0) {
			return false;
		} else {
			// Only configured product IDs are checked; licenses under other IDs are ignored.
			for (Integer configKey : getInstance().getConfigurations().keySet()) {
				List<Product> pis = licenses.get(configKey);

				if (pis == null) {
					continue;
				}

				List<IProductConfigurationItem> cis = getInstance().getConfigurations(configKey.intValue());
				if (cis == null || cis.size() == 0) {
					continue;
				} else {
					if (getInstance().isSkuless(configKey)) {
						// For a skuless product only entries of this ID that carry "baseLicense"
						// count. The result here decides alone, and the unfiltered check below is
						// skipped.
						if (filteredByRandomKey(getFilteredInfo(pis, new CustomAttributeFilter(configKey, "baseLicense"))) > 1) {
							return true;
						} else {
							continue;
						}
					}
				}

				// A single pair with different keys is counted twice and gives 2, so "> 1" means
				// at least two entries differ.
				if (filteredByRandomKey(pis) > 1) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Filters the product infos considering filter. Productinfos not accepted by
	 * the filter are ignored
	 * 
	 * @param pis
	 *            List of product infos
	 * @param filter
	 *            Filter to use in filtering decision
	 * 
	 * @return Filtered product infos
	 */
	static public List<Product> getFilteredInfo(List<Product> pis, ILicenseFilter filter) {
		List<Product> ret = new ArrayList<Product>(5);

		if (filter == null) {
			// With no filter the caller's own list is returned, not a copy.
			return pis;
		} else if (pis == null || pis.size() == 0) {
			return ret;
		} else {
			for (int i = 0; pis != null && i < pis.size(); i++) {
				Product pi = pis.get(i);
				if (filter.accept(pi)) {
					ret.add(pi);
				}
			}

			return ret;
		}
	}

	/**
	 * Checks the product list for items that aren't equal comparing the random
	 * key.
	 * 
	 * @param pis
	 *            The list of product info to check.
	 * @return The number of ordered pairs of distinct items whose random keys
	 *         differ
	 */
	public static int filteredByRandomKey(List<Product> pis) {
		int unequalProductCount = 0;

		if (pis == null || pis.size() == 0) {
			return unequalProductCount;
		}

		// This is an O(n²) comparison of ordered pairs. For keys A, A, B the count is 4: each A
		// against B, in both directions.
		for (Iterator<Product> i = pis.iterator(); i.hasNext();) {
			Product infoA = i.next();

			for (Iterator<Product> j = pis.iterator(); j.hasNext();) {
				Product infoB = j.next();
				// This is an identity check, so only the very same object is skipped. Distinct
				// objects with equal keys are still compared.
				if (infoA == infoB) {
					continue;
				}

				// A null random key on infoA throws NullPointerException.
				if (!infoA.getRandomKey().equals(infoB.getRandomKey())) {
					unequalProductCount++;
				}
			}
		}

		return unequalProductCount;
	}

	/**
	 * A license filter using the presence of a custom attribute to accept
	 */
	public static final class CustomAttributeFilter implements ILicenseFilter {

		private String attributeName;

		private int productId;

		/**
		 * Ctor
		 * 
		 * @param productId
		 *            The products the filter can accept
		 * 
		 * @param attributeName
		 *            A custom attribute that must be set to a non-null value
		 *            to be accepted
		 */
		public CustomAttributeFilter(int productId, String attributeName) {
			this.productId = productId;
			this.attributeName = attributeName;
		}

		/**
		 * @see ILicenseFilter#accept(Product)
		 */
		public boolean accept(Product info) {
			// An entry is accepted only if it has the matching product ID and a non-null value for
			// the attribute.
			if (info != null && info.getProductId() == productId && info.getCustomAttributeValue(attributeName) != null) {
				return true;
			} else {
				return false;
			}
		}

	}

}
