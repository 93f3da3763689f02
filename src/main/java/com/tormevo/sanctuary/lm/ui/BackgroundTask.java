package com.tormevo.sanctuary.lm.ui;

/**
 * A piece of dialog work that TaskRunner splits between the Swing thread and a worker thread.
 */
public interface BackgroundTask {
	/**
	 * Runs on a worker thread, between onStart and onFinish.
	 */
	public void doInBackground();

	/**
	 * Runs on the Swing thread before the work starts.
	 */
	public void onStart();

	/**
	 * Runs on the Swing thread once the work is done.
	 */
	public void onFinish();
}
