package com.tormevo.sanctuary.lm.util;

import com.tormevo.sanctuary.lm.ui.BackgroundTask;

import javax.swing.SwingUtilities;

/**
 * Runs a BackgroundTask: onStart on the Swing thread, doInBackground on a new worker thread, then
 * onFinish on the Swing thread.
 */
public class TaskRunner {

	private final BackgroundTask task;

	public TaskRunner(BackgroundTask task) {
		this.task = task;
	}

	/**
	 * May be called from any thread. onStart always runs on the Swing thread, and it runs before
	 * start returns only when start is called on that thread.
	 */
	public void start() {
		Runnable begin = new Runnable() {
			public void run() {
				task.onStart();
				Thread worker = new Thread(new Runnable() {
					public void run() {
						try {
							task.doInBackground();
						} finally {
							// This is in finally so that onFinish follows even when doInBackground
							// throws. The exception still ends the worker thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									task.onFinish();
								}
							});
						}
					}
				}, "TaskRunner"); //$NON-NLS-1$
				// A daemon worker does not keep the JVM alive at exit, so an unfinished task is
				// dropped.
				worker.setDaemon(true);
				worker.start();
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			begin.run();
		} else {
			SwingUtilities.invokeLater(begin);
		}
	}
}
