package com.tormevo.sanctuary.lm.ui;

import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * Test helper: runs probes of a modal dialog on the Swing thread.
 */
final class SwingProbe {

	private SwingProbe() {
	}

	/**
	 * @return the probe's first non-null answer within 15 seconds, else null
	 */
	static <T> T waitFor(Callable<T> probe) throws Exception {
		for (int i = 0; i < 150; i++) {
			T found = onEdt(probe);
			if (found != null) {
				return found;
			}
			Thread.sleep(100);
		}
		return null;
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return (T) result[0];
	}
}
