/*
 * Covers the rules SlipManager applies to products of host product 100 once they are added. These
 * include which of two products with the same id and sku replaces the other, the query and filter
 * methods, when a product counts as active, how compareProducts orders products, how getDaysLeft
 * counts for each term type, and how an expiry mark persists. of() builds a product from a sku, a
 * random key and extra attributes, and trial() builds a 30-day trial on sku 2 with serial S2. Each
 * test opens a manager on a temporary folder and afterwards empties the filters and configurations
 * of the shared ProductConfiguration.
 */
package com.tormevo.sanctuary.lm.mgr;

import static com.tormevo.sanctuary.lm.mgr.Fixtures.DAY;
import static com.tormevo.sanctuary.lm.mgr.Fixtures.product;
import static org.junit.jupiter.api.Assertions.*;

import com.tormevo.sanctuary.c8.IProductConfigurationItem;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.ProductConfiguration;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Products as they are after the licence check: handed to addProductInfo.
 */
class ProductRulesTest {

	static final String S1 = "0100-000001-ABCDEF-0001", S2 = "0100-000002-ABCDEF-0002", S3 = "0100-000003-ABCDEF-0003";

	@TempDir
	File dir;

	SlipManager m;

	/**
	 * Taken once per test instance, and dates are set as offsets from it. DAY / 2 margins keep the
	 * day counts stable while the test runs.
	 */
	long now = System.currentTimeMillis();

	@BeforeEach
	void open() throws Exception {
		m = Fixtures.open(dir, 100);
	}

	@AfterEach
	void clearConfiguration() {
		// ProductConfiguration is one shared instance, so filters and configurations a test sets
		// are removed before they can reach other tests.
		ProductConfiguration.getInstance().getLicenseFilters().clear();
		ProductConfiguration.getInstance().getConfigurations().clear();
	}

	static OrderedProductInfo of(int sku, String rnd, String... more) {
		// copyOf pads the three fixed attributes with nulls up to the full length, and arraycopy
		// then fills those slots from more.
		String[] a = Arrays.copyOf(new String[] { "productid=100", "productsku=" + sku, "rndkey=" + rnd }, 3 + more.length);
		System.arraycopy(more, 0, a, 3, more.length);
		return product(a);
	}

	static OrderedProductInfo trial(String... more) {
		String[] a = Arrays.copyOf(new String[] { "trial=1", "termtype=2", "xpdays=" + 30 * DAY, "serialno=" + S2 }, 4 + more.length);
		System.arraycopy(more, 0, a, 4, more.length);
		return of(2, "t", a);
	}

	static HashSet<Product> set(Product... pis) {
		return new HashSet<Product>(Arrays.asList(pis));
	}

	@Test
	void replacementByUpdateLevelDaysLeftAndESlip() throws Exception {
		// All three share id, sku, random key and serial, so the higher updatelevel stays. Levels
		// 1 and 1.1 do not replace 1.2, but 1.2.1 does, which shows levels compare part by part.
		OrderedProductInfo v12 = of(1, "k", "serialno=" + S1, "c.updatelevel=1.2");
		assertTrue(m.addProductInfo(v12));
		m.addProductInfo(of(1, "k", "serialno=" + S1, "c.updatelevel=1"));
		m.addProductInfo(of(1, "k", "serialno=" + S1, "c.updatelevel=1.1"));
		assertEquals(Arrays.asList(v12), m.getProductsByIds(100, 1));
		OrderedProductInfo v121 = of(1, "k", "serialno=" + S1, "c.updatelevel=1.2.1");
		m.addProductInfo(v121);
		assertEquals(Arrays.asList(v121), m.getProductsByIds(100, 1));
		// A different random key makes a different license, so it is kept next to the first one
		// and addProductInfo returns true.
		assertTrue(m.addProductInfo(of(1, "other", "serialno=" + S1)));
		assertEquals(2, m.getProductsByIds(100, 1).size());

		// Among equal trials, one marked expired with xprd=Yes gives way to a fresh trial and
		// cannot replace it.
		m.addProductInfo(trial("c.xprd=Yes"));
		OrderedProductInfo fresh = trial();
		m.addProductInfo(fresh);
		m.addProductInfo(trial("c.xprd=Yes"));
		assertEquals(Arrays.asList(fresh), m.getProductsByIds(100, 2));

		// For sku 3 the eSlip replaces the temporary license added before it, and the temporary
		// one added after it does not replace the eSlip.
		m.addProductInfo(of(3, "temp", "templicense=1"));
		OrderedProductInfo eslip = of(3, "eslip", "silent_activation=1", "serialno=" + S3);
		m.addProductInfo(eslip);
		m.addProductInfo(of(3, "temp2", "templicense=1"));
		assertEquals(Arrays.asList(eslip), m.getProductsByIds(100, 3));
		// The serial of each product added here ends up in the serial set.
		assertEquals(Arrays.asList(S1, S2, S3), LicenseStoreTest.serials(m.getSerialSet()));
	}

	@Test
	void queriesFiltersAndRemoval() throws Exception {
		// Each product carries a different marker. a has the custom baseLicense, b is temporary
		// with bsn CORP, c belongs to product 200 with crtd GUID, and d has csid 100_4.
		OrderedProductInfo a = of(1, "a", "serialno=" + S1, "c.baseLicense=1");
		OrderedProductInfo b = of(2, "b", "serialno=" + S2, "templicense=1", "c.bsn=CORP");
		OrderedProductInfo c = product("productid=200", "productsku=1", "rndkey=c", "serialno=" + S3, "c.crtd=GUID");
		OrderedProductInfo d = of(4, "d", "c.csid=100_4");
		for (OrderedProductInfo pi : new OrderedProductInfo[] { a, b, c, d }) {
			m.addProductInfo(pi);
		}
		assertEquals(set(a, b, c, d), set(m.getProductInfoSet()));
		assertEquals(set(a), set(m.getProductInfoSet(S1)));
		// A string query with true matches the bsn and crtd values, and with false the csid value.
		// An id query includes temporary products only when its flag is true, and -1 matches every
		// id.
		assertEquals(set(b), set(m.getProductInfoSet("CORP", true)));
		assertEquals(set(), set(m.getProductInfoSet("CORP", false)));
		assertEquals(set(c), set(m.getProductInfoSet("GUID", true)));
		assertEquals(set(d), set(m.getProductInfoSet("100_4", false)));
		assertEquals(set(a, d), set(m.getProductInfoSet(100, false)));
		assertEquals(set(a, b, d), set(m.getProductInfoSet(100, true)));
		assertEquals(set(a, b, c, d), set(m.getProductInfoSet(-1, true)));
		assertEquals(set(c), set(m.getProductInfoSet(pi -> pi.getProductId() == 200)));
		assertEquals(set(b), set(m.getTempProductInfoSet()));
		assertEquals(set(a, b, c, d), set(m.getProductInfoSetFiltered()));

		ProductConfiguration config = ProductConfiguration.getInstance();
		// A CustomAttributeFilter on baseLicense narrows product 100 to a in the filtered and id
		// queries and in getProductInfo, which then finds nothing for sku 4.
		config.setLicenseFilter(100, new ProductConfiguration.CustomAttributeFilter(100, "baseLicense"));
		assertEquals(set(a), set(m.getProductInfoSetFiltered()));
		assertEquals(set(a), set(m.getProductInfoSet(100, true)));
		assertSame(a, m.getProductInfo(100, 1));
		assertNull(m.getProductInfo(100, 4));

		// With one item returning false, the selection is shown for two different products of 100.
		// It is not shown for the same product twice or for an id that has no configuration.
		config.setConfiguration(100, Collections.singletonList((IProductConfigurationItem) () -> false));
		Map<Integer, List<Product>> licenses = Collections.singletonMap(100, Arrays.asList((Product) a, d));
		assertTrue(config.shouldDisplayLicenseSelection(licenses, true));
		assertFalse(config.shouldDisplayLicenseSelection(Collections.singletonMap(100, Arrays.asList((Product) a, a)), true));
		assertFalse(config.shouldDisplayLicenseSelection(Collections.singletonMap(200, Arrays.asList((Product) a, d)), true));
		// An item returning true hides the selection for a and d, but adding a2, a second product
		// with baseLicense, makes it shown again.
		config.setConfiguration(100, Collections.singletonList((IProductConfigurationItem) () -> true));
		assertFalse(config.shouldDisplayLicenseSelection(licenses, true));
		Product a2 = of(1, "a2", "c.baseLicense=1");
		assertTrue(config.shouldDisplayLicenseSelection(Collections.singletonMap(100, Arrays.asList((Product) a, d, a2)), true));

		// Only the first removal returns true, because the second finds nothing to remove.
		assertTrue(m.removeProductInfo(a, true));
		assertFalse(m.removeProductInfo(a, true));
		assertEquals(set(b, c, d), set(m.getProductInfoSet()));
	}

	@Test
	void activeRules() throws Exception {
		// A product needs a serial to be active. An expired mark makes it inactive, and so does a
		// past xpdate, both for term type 1 and for a networked product with styp 0 and term type
		// 7.
		assertTrue(m.isActive(of(1, "p", "serialno=" + S1)));
		assertFalse(m.isActive(of(1, "p")));
		assertFalse(m.isActive(trial("c.xprd=Yes")));
		assertFalse(m.isActive(of(1, "x", "serialno=" + S1, "termtype=1", "xpdate=" + (now - DAY))));
		assertTrue(m.isActive(of(1, "e", "c.styp=0", "termtype=7")));
		assertFalse(m.isActive(of(1, "e", "c.styp=0", "termtype=7", "xpdate=" + (now - DAY))));

		OrderedProductInfo temp = of(3, "temp", "templicense=1", "termtype=2", "xpdays=" + 30 * DAY);
		// bindRecord(null) gives the temporary product a usage record. The product is active only
		// once it is marked last used, and only while 0100-000003-ABCDEF-0000 is held; swapping
		// that for the serial ending T000 makes it inactive again.
		temp.bindRecord(null);
		m.putSerial("0100-000003-ABCDEF-0000");
		assertFalse(m.isActive(temp));
		temp.setLastUsed(true);
		assertTrue(m.isActive(temp));
		m.removeSerial("0100-000003-ABCDEF-0000");
		m.putSerial("0100-000003-ABCDEF-T000");
		assertFalse(m.isActive(temp));

		m.putSerial("0100-000003-ABCDEF-0000");
		OrderedProductInfo temp2 = of(3, "temp2", "templicense=1", "termtype=2", "xpdays=" + 20 * DAY);
		temp2.bindRecord(null);
		temp2.setLastUsed(true);
		// temp was first used 4.5 days ago, so its 30 days leave 25.5, counted as 25.
		temp.getRecord().setFirstUsed(now - 5 * DAY + DAY / 2);
		m.addProductInfo(temp);
		m.addProductInfo(temp2);
		assertSame(temp, m.getProductInfo(100, 3)); // comparing them leaves both in use
		assertTrue(m.isActive(temp) && m.isActive(temp2));
		assertEquals(25, temp.getDaysLeft());
	}

	@Test
	void comparison() throws Exception {
		OrderedProductInfo perm = of(1, "p", "serialno=" + S1);
		OrderedProductInfo t30 = trial(), t10 = of(2, "t10", "trial=1", "termtype=2", "xpdays=" + 10 * DAY, "serialno=" + S2);
		// Products of different ids compare as 0, and an expired trial gives 1 as the first
		// argument and -1 as the second against a valid product.
		assertEquals(0, m.compareProducts(perm, product("productid=200", "serialno=" + S1)));
		assertEquals(1, m.compareProducts(trial("c.xprd=Yes"), perm));
		assertEquals(-1, m.compareProducts(perm, trial("c.xprd=Yes")));
		assertTrue(m.compareProducts(perm, t30) < 0);
		assertTrue(m.compareProducts(t10, t30) > 0);
		assertTrue(m.compareProducts(perm, of(5, "p5", "serialno=" + S1)) > 0);
		// With replaceExpr "level >" on high, the result follows the level attributes: 3 against 5
		// gives -1 and 7 against 5 gives 1. An expression on an unknown attribute gives 0.
		OrderedProductInfo low = of(1, "l", "serialno=" + S1, "c.level=3");
		OrderedProductInfo high = of(1, "h", "serialno=" + S1, "c.level=5", "c.replaceExpr=level >");
		assertEquals(-1, m.compareProducts(low, high));
		assertEquals(1, m.compareProducts(of(1, "l", "serialno=" + S1, "c.level=7"), high));
		assertEquals(0, m.compareProducts(low, of(1, "u", "serialno=" + S1, "c.replaceExpr=unknown >")));

		m.putSerial(S3);
		OrderedProductInfo temp = of(3, "temp", "templicense=1", "termtype=2", "xpdays=" + 30 * DAY);
		OrderedProductInfo eslip = of(3, "eslip", "templicense=1", "termtype=2", "xpdays=" + 30 * DAY, "silent_activation=1");
		for (OrderedProductInfo pi : new OrderedProductInfo[] { temp, eslip }) {
			pi.bindRecord(null);
			pi.setLastUsed(true);
		}
		assertTrue(m.compareProducts(eslip, temp) > 0); // the eSlip ranks above: the plain one is picked first

		// The two borrowers differ only in valid duration, one day against two, and that alone
		// decides the result.
		OrderedProductInfo shorter = of(4, "b1", "c.styp=0", "termtype=7"), longer = of(4, "b2", "c.styp=0", "termtype=7");
		for (OrderedProductInfo pi : new OrderedProductInfo[] { shorter, longer }) {
			LicenseBorrower b = new LicenseBorrower(0, 1, 100, 4, pi.getRandomKey());
			b.setIssueTime(now);
			b.setValidDuration(pi == longer ? 2 * DAY : DAY);
			pi.setBorrower(b);
		}
		assertEquals(1, m.compareProducts(shorter, longer));
		assertEquals(-1, m.compareProducts(longer, shorter));

		// compare(t10, t30) is positive and getProductInfo returns t30, so here the product that
		// compares lower is the one chosen.
		m.addProductInfo(t10);
		m.addProductInfo(t30);
		assertSame(t30, m.getProductInfo(100, 2));
		m.addProductInfo(perm);
		m.addProductInfo(high);
		m.addProductInfo(of(1, "l", "serialno=" + S1, "c.level=3"));
		assertSame(perm, m.getProductInfo(100, 1));
	}

	@Test
	void daysLeftPerTermType() throws Exception {
		// Term type 0 never runs out. Term type 1 counts whole days to xpdate, so 5.5 days give 5.
		assertEquals(Integer.MAX_VALUE, of(1, "p", "termtype=0").getDaysLeft());
		assertEquals(5, of(1, "x", "termtype=1", "xpdate=" + (now + 5 * DAY + DAY / 2)).getDaysLeft());
		// A crd custom value two days ahead gives 0 days and sets xprd to Yes, even though xpdate
		// is five days out.
		OrderedProductInfo future = of(1, "x", "termtype=1", "xpdate=" + (now + 5 * DAY), "c.crd=" + (now + 2 * DAY));
		assertEquals(0, future.getDaysLeft());
		assertEquals("Yes", future.getCustomAttributeValue("xprd"));

		// Term type 3 counts from first use. Before first use it gives 30 days. A first use 10.2
		// days ago leaves 19.8, counted as 19, and a first use in the future gives 0 and marks the
		// product expired.
		OrderedProductInfo t = trial("termtype=3");
		assertEquals(30, t.getDaysLeft());
		t.bindRecord(null);
		t.getRecord().setFirstUsed(now - 10 * DAY - DAY / 5);
		assertEquals(19, t.getDaysLeft());
		t.getRecord().setFirstUsed(now + 2 * DAY);
		assertEquals(0, t.getDaysLeft());
		assertEquals("Yes", t.getCustomAttributeValue("xprd"));

		// After updateClockCheck reads a last-used time three days ahead of now, the product
		// counts as run out.
		OrderedProductInfo back = of(1, "x", "termtype=1", "xpdate=" + (now + 10 * DAY));
		back.bindRecord(null);
		back.getRecord().setLastUsed(now + 3 * DAY);
		back.updateClockCheck();
		assertEquals(0, back.getDaysLeft());

		// For networked type 7, 1.5 days plus one second give 2, so these days are not rounded
		// down as for type 1. Without xpdate the product never runs out, and term type 4 gives 0.
		assertEquals(2, of(1, "e", "c.styp=0", "termtype=7", "xpdate=" + (now + DAY + DAY / 2 + 1000)).getDaysLeft());
		assertEquals(Integer.MAX_VALUE, of(1, "e", "c.styp=0", "termtype=7").getDaysLeft());
		assertEquals(0, of(1, "q", "termtype=4").getDaysLeft());
	}

	@Test
	void expiryMarkSurvivesSynchAndReload() throws Exception {
		OrderedProductInfo a = trial();
		m.addProductInfo(a);
		m.addProductInfo(trial()); // the same license again: its stored timer is bound
		// A first use 40 days ago passes the 30-day term, so load marks a with xprd Yes.
		a.getRecord().setFirstUsed(now - 40 * DAY);
		m.load();
		assertEquals("Yes", a.getCustomAttributeValue("xprd"));
		assertFalse(m.isActive(a));

		// On a new manager over the same folders, a new trial object is active until an equal one
		// is added. That addition binds the stored timer, which brings back the expired mark and 0
		// days left.
		SlipManager again = Fixtures.open(dir, 100);
		again.load();
		OrderedProductInfo a2 = trial();
		again.addProductInfo(a2);
		assertTrue(again.isActive(a2));
		again.addProductInfo(trial());
		assertEquals("Yes", a2.getCustomAttributeValue("xprd"));
		assertFalse(again.isActive(a2));
		assertEquals(0, a2.getDaysLeft());
	}
}
