/*
 * Adapts an Eclipse progress monitor to the URM progress monitor interface by forwarding each call
 * unchanged to the wrapped Eclipse monitor.
 */
package com.tallarix.urm.rice.util;

import com.tallarix.urm.core.util.IURMProgressMonitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class EclipseProgressToURMProgress implements IURMProgressMonitor {
	private IProgressMonitor eclipsePM;
	
	public EclipseProgressToURMProgress(IProgressMonitor eclipsePM) {
		// A null argument is replaced with a no-op NullProgressMonitor, so none of the forwarding
		// methods needs its own null check.
		if (eclipsePM == null)
			eclipsePM = new NullProgressMonitor();
		this.eclipsePM = eclipsePM;
	}
	
	@Override
	public void beginTask(String taskTitle, int numDiscreetTasks) {
		this.eclipsePM.beginTask(taskTitle, numDiscreetTasks);
	}

	@Override
	public boolean isCanceled() {
		return eclipsePM.isCanceled();
	}

	@Override
	public void worked(int workedSteps) {
		eclipsePM.worked(workedSteps);
	}

	@Override
	public void done() {
		eclipsePM.done();
	}

	@Override
	public void subTask(String subTaskTitle) {
		eclipsePM.subTask(subTaskTitle);
	}

	@Override
	public void setTaskName(String taskName) {
		eclipsePM.setTaskName(taskName);
	}

	@Override
	public void setCanceled() {
		// The URM call has no flag, so this only ever turns cancellation on and never clears it.
		eclipsePM.setCanceled(true);
	}
}
