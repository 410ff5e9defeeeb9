package com.tallarix.urm.core.util;

/**
 * Runs a task as a share of its parent's work: the work of the whole subtask fills the given
 * number of the parent's ticks.
 */
public class SubtaskURMProgressMonitor implements IURMProgressMonitor {

	private IURMProgressMonitor parent;
	private int parentTicks;
	private int totalWork = 0;
	private int worked = 0;
	private int parentTicksReported = 0;

	/**
	 * Constructor.
	 * @param parent monitor of the whole task
	 * @param parentTicks the parent's ticks that this subtask fills
	 */
	public SubtaskURMProgressMonitor(IURMProgressMonitor parent, int parentTicks) {
		this.parent = parent;
		this.parentTicks = parentTicks;
	}

	@Override
	public void beginTask(String taskTitle, int numDiscreetTasks) {
		totalWork = numDiscreetTasks;
		worked = 0;
		if (taskTitle != null)
			parent.subTask(taskTitle);
	}

	@Override
	public boolean isCanceled() {
		return parent.isCanceled();
	}

	@Override
	public void worked(int workedSteps) {
		if (totalWork <= 0)
			return;
		worked = Math.min(totalWork, worked + workedSteps);
		reportToParent((int) ((long) worked * parentTicks / totalWork));
	}

	@Override
	public void done() {
		reportToParent(parentTicks);
	}

	private void reportToParent(int ticks) {
		if (ticks > parentTicksReported) {
			parent.worked(ticks - parentTicksReported);
			parentTicksReported = ticks;
		}
	}

	@Override
	public void subTask(String subTaskTitle) {
		parent.subTask(subTaskTitle);
	}

	@Override
	public void setTaskName(String taskName) {
		parent.subTask(taskName);
	}

	@Override
	public void setCanceled() {
		parent.setCanceled();
	}
}
