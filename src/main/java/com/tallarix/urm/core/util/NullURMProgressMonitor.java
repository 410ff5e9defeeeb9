/*
 * Reports no progress at all and only records cancellation, so isCanceled is false until
 * setCanceled is called and true from then on.
 */
package com.tallarix.urm.core.util;

/**
 * A progress monitor that shows nothing and only remembers cancellation.
 */
public class NullURMProgressMonitor implements IURMProgressMonitor {

	/**
	 * Volatile so other threads see a cancel.
	 */
	private volatile boolean canceled = false;

	@Override
	public void beginTask(String taskTitle, int numDiscreetTasks) {
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void worked(int workedSteps) {
	}

	@Override
	public void done() {
	}

	@Override
	public void subTask(String subTaskTitle) {
	}

	@Override
	public void setTaskName(String taskName) {
	}

	@Override
	public void setCanceled() {
		canceled = true;
	}
}
