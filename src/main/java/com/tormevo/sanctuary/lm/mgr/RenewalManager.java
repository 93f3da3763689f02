package com.tormevo.sanctuary.lm.mgr;

import com.tormevo.sanctuary.c8.IESlipRenewalClient;
import com.tormevo.sanctuary.c8.IESlipRenewalResponse;
import com.tormevo.sanctuary.c8.ILicenseRenewalListener;
import com.tormevo.sanctuary.c8.ILicenseRenewalPreferences;
import com.tormevo.sanctuary.c8.ILicenseRenewalState;
import com.tormevo.sanctuary.c8.SanctLicenseManager;

/**
 **************************************************************************************************
 * Runs the silent eSlip renewal: a daemon thread checks at once when started and then at the
 * interval of the preferences; a check with at least one profile renews the licenses and hands the
 * response to the listener.
 */

public class RenewalManager implements Runnable
{
	private final ILicenseRenewalState  state;
	private final IESlipRenewalClient   client = new ESlipRenewalClient();
	private ILicenseRenewalListener     listener;
	private ILicenseRenewalPreferences  preferences;
	private Thread                      worker;
	private boolean                     checkNow;

	/**
	 * @param manager     the license manager (the state gives the licenses to renew)
	 * @param state       the licenses to renew
	 * @param listener    told of each renewal's response, may be null
	 * @param preferences gives the check interval
	 */
	public RenewalManager( SanctLicenseManager manager, ILicenseRenewalState state, ILicenseRenewalListener listener, ILicenseRenewalPreferences preferences )
	{
		// The manager is not kept; the state supplies the licenses.
		this.state = state;
		this.listener = listener;
		this.preferences = preferences;
	}

	public synchronized void setListener( ILicenseRenewalListener listener ) { this.listener = listener; }

	public synchronized void setPreferences( ILicenseRenewalPreferences preferences )
	{
		this.preferences = preferences;
		notifyAll(); // the wait starts again with the new interval
	}

	/**
	 * Starts the checks, or checks at once when they already run.
	 */
	public synchronized void start()
	{
		if ( worker == null )
		{
			worker = new Thread( this, "ESlipRenewal" ); //$NON-NLS-1$
			worker.setDaemon( true );
			worker.start();
		}
		// Set on the first start too, so the first check runs at once.
		checkNow = true;
		notifyAll();
	}

	/**
	 * Checks at once when the checks run.
	 */
	public synchronized void refresh()
	{
		if ( worker != null )
		{
			checkNow = true;
			notifyAll();
		}
	}

	/**
	 * Ends the checks; the response of a check under way is not handed on.
	 */
	public synchronized void stop()
	{
		// The worker sees it is no longer current and ends; a later start makes a new thread.
		worker = null;
		notifyAll();
	}

	public void run()
	{
		Thread self = Thread.currentThread();
		while (true)
		{
			ILicenseRenewalListener toNotify;
			synchronized (this)
			{
				try {
					// After stop and start, an older thread finds a new worker and ends here.
					while ( worker == self && !checkNow )
					{
						// The wait may end early on notify or spuriously; only a full interval
						// counts as due. An interval of 0 waits until notified, and then checks.
						long due = System.currentTimeMillis() + preferences.getRenewalCheckInterval();
						wait( preferences.getRenewalCheckInterval() );
						if ( System.currentTimeMillis() >= due ) checkNow = true;
					}
				} catch (InterruptedException e) {
					// An interrupt ends the checks like stop.
					worker = null;
				}
				if ( worker != self ) return;
				checkNow = false;
				// Taken under the lock, so a listener set during the renewal is told from the next
				// one.
				toNotify = listener;
			}
			// With no profiles, nothing is renewed or reported, and the wait starts again.
			if ( state.getLicenseRenewalProfiles().isEmpty() ) continue;
			IESlipRenewalResponse response = client.renew( state );
			synchronized (this)
			{
				if ( worker != self ) return; // stopped meanwhile: nobody waits for the answer
				checkNow = false; // the check's own imports asked for no other check
			}
			// Told outside the lock, so start, refresh or stop from other threads do not wait for
			// the listener.
			if ( toNotify != null ) toNotify.renewalCompleted( response );
		}
	}
}
