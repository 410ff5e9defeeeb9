package com.tallarix.urm.core.util;

/**
 * Progress and cancellation reporting for long running URM operations.
 */
public interface IURMProgressMonitor {

	/**
	 * Starts the task.
	 * @param taskTitle title of the task
	 * @param numDiscreetTasks total units of work
	 */
	public void beginTask(String taskTitle, int numDiscreetTasks);

	/**
	 * @return true once the operation has been cancelled
	 */
	public boolean isCanceled();

	/**
	 * Reports units of work done.
	 * @param workedSteps units of work done since the last report
	 */
	public void worked(int workedSteps);

	/**
	 * Ends the task.
	 */
	public void done();

	/**
	 * Names the current part of the task.
	 * @param subTaskTitle title of the part
	 */
	public void subTask(String subTaskTitle);

	/**
	 * Renames the task.
	 * @param taskName new name
	 */
	public void setTaskName(String taskName);

	/**
	 * Cancels the operation.
	 */
	public void setCanceled();
}
