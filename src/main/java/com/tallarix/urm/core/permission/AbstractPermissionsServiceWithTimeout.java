package com.tallarix.urm.core.permission;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A permissions service whose signed-in user is signed out after a time without activity.
 * Activity is reported through {@link #pingActiveUser()}.
 */
public abstract class AbstractPermissionsServiceWithTimeout implements IPermissionsService {

	/** How often the timeout is checked, in milliseconds. */
	private static final long CHECK_PERIOD = 500;

	private volatile long lastActivity = System.currentTimeMillis();

	/** The checks made so far, so that the time left is told every second check. */
	private int checks = 0;

	private Timer timer = new Timer("URM session timeout", true);

	/**
	 * Constructor: starts checking the timeout.
	 */
	protected AbstractPermissionsServiceWithTimeout() {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				checkTimeout();
			}
		}, CHECK_PERIOD, CHECK_PERIOD);
	}

	@Override
	public void pingActiveUser() {
		lastActivity = System.currentTimeMillis();
	}

	/**
	 * @return the time allowed without activity, in milliseconds, or -1 for unlimited
	 */
	public abstract long getTotalTimeout();

	/**
	 * @return the time left before the user is signed out, in milliseconds, or -1 for unlimited
	 */
	public long getTimeoutRemaining() {
		long total = getTotalTimeout();
		if (total <= 0)
			return -1;
		return Math.max(0, total - (System.currentTimeMillis() - lastActivity));
	}

	/**
	 * Signs out a signed-in user, other than the default user, whose time has run out; while the
	 * time runs, tells the timeout listeners about once a second.
	 */
	protected void checkTimeout() {
		if (getActiveUserID() == null || isDefaultUser())
			return;
		long remaining = getTimeoutRemaining();
		if (remaining == 0)
			signOut(false);
		else if (remaining > 0 && ++checks % 2 == 0)
			fireTimeoutPassed();
	}

	/**
	 * Tells the {@link IUserListenerWithTimeout} listeners that the signed-in user's time has
	 * passed, through {@link IUserListener#userChanged}.
	 */
	protected abstract void fireTimeoutPassed();

	/**
	 * Stops checking the timeout.
	 */
	public void dispose() {
		timer.cancel();
	}
}
