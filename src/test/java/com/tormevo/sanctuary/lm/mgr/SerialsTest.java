package com.tormevo.sanctuary.lm.mgr;

import static org.junit.jupiter.api.Assertions.*;

import com.tormevo.sanctuary.c8.IProductChangeListener;
import com.tormevo.sanctuary.c8.Product;
import com.tormevo.sanctuary.c8.SerialNumber;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SerialsTest {

	static final String UNREGISTERED = "1234-567890-ABCDEF-0001";
	static final String REGISTERED = "1234-567890-ABCDEF-0002";

	@TempDir
	File dir;

	@Test
	void serialsAreKeptSortedByRegistrationAndListenersAreTold() throws Exception {
		SlipManager m = Fixtures.open(dir, 1234);
		List<String> events = new ArrayList<String>();
		m.addListener(new IProductChangeListener() {
			public void handleEvent(int event, Product pi) {
				events.add(event + " product " + pi.getSerialNo());
			}

			public void handleEvent(int event, SerialNumber sn) {
				events.add(event + " serial " + sn.getSerial());
			}

			public void handleEventSlipImported() {
				events.add("imported");
			}
		});
		SerialNumber sn = m.putSerial(UNREGISTERED, true);
		assertEquals(UNREGISTERED, sn.getSerial());
		assertSame(sn, m.putSerial(UNREGISTERED, true));
		assertNull(m.putSerial("1234-567890-abcdef-0001"));
		m.addProductInfo(Fixtures.product("productid=1234", "productsku=1", "rndkey=r", "serialno=" + REGISTERED));
		assertEquals(Arrays.asList("1 serial " + UNREGISTERED, "1 product " + REGISTERED), events);

		assertEquals(Arrays.asList(UNREGISTERED, REGISTERED), LicenseStoreTest.serials(m.getSerialSet()));
		assertEquals(Arrays.asList(UNREGISTERED), LicenseStoreTest.serials(m.getUnregisteredSerialSet()));
		assertEquals(Arrays.asList(REGISTERED), LicenseStoreTest.serials(m.getRegisteredSerialSet()));
		assertEquals(UNREGISTERED, m.getUnregisteredSerial(1234, 567890));

		assertTrue(m.removeSerial(UNREGISTERED, false, true));
		assertFalse(m.removeSerial(UNREGISTERED, false, true));
		assertEquals("2 serial " + UNREGISTERED, events.get(2));
		assertTrue(m.removeSerial(REGISTERED));
		assertEquals(0, m.getSerialSet().length);
		assertEquals(0, m.getProductInfoSet().length);
	}

	@Test
	void serialShape() {
		SlipManager m = new SlipManager();
		assertTrue(m.isSerialValid("0001-000002-Z9Z9Z9-T123"));
		for (String bad : new String[] { null, "1234-567890-ABCDEF-001", "1234-56789A-ABCDEF-0001",
				"1234-567890-abcdef-0001" }) {
			assertFalse(m.isSerialValid(bad), String.valueOf(bad));
		}
		assertTrue(new Serial("0042-000007-ABCDEF-T001").isTrial());
		assertFalse(new Serial("0042-000007-ABCDEF-0T01").isTrial());
	}
}
