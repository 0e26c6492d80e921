/*
 * Callback contract for work that reports to an Eclipse progress monitor.
 */
package com.lorrotor.launcher;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IExecutorWithProgress {
	void run(IProgressMonitor monitor);
}
