/*
 * Checks that ProductConfiguration keeps the startup-display flag and the random key per product
 * id in the user preferences. It also checks that the array form of shouldShowAtStartup is true
 * for a list holding one flagged id, and that clearPreviousSelection removes both values.
 */
package com.tormevo.sanctuary.c8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The license-selection choices kept in the user preferences (under target/ in the build).
 */
class ProductConfigurationTest {

	@Test
	void selectionChoicesAreStoredPerProductAndCleared() {
		// The id is derived from the clock, so choices that earlier runs left in the preferences
		// are unlikely to match it.
		int id = 90000 + (int) (System.nanoTime() % 10000);
		assertFalse(ProductConfiguration.shouldShowAtStartup(id));
		assertNull(ProductConfiguration.getStoredRndKey(id));

		ProductConfiguration.storeStartupShow(true, id);
		ProductConfiguration.storeRndKey(id, "key1");
		assertTrue(ProductConfiguration.shouldShowAtStartup(new Integer[] { id + 1, id }));
		assertFalse(ProductConfiguration.shouldShowAtStartup(id + 1));
		assertEquals("key1", ProductConfiguration.getStoredRndKey(id));

		ProductConfiguration.clearPreviousSelection(id);
		assertFalse(ProductConfiguration.shouldShowAtStartup(id));
		assertNull(ProductConfiguration.getStoredRndKey(id));
	}
}
