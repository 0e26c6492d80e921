/*
 * Shows a label above a horizontal progress bar and acts as the progress monitor for work running
 * off the UI thread. Every text or bar change is posted with asyncExec and skipped once the widget
 * is disposed. Work is summed into a shared field, and cancellation is only a flag that callers
 * poll.
 */
package com.lorrotor.launcher.ui;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public final class ProgressComposite extends Composite implements IProgressMonitor {

	private final Display display;
	private ProgressBar progressBar;
	private Label label;
	private volatile boolean canceled;
	/**
	 * Summed on the worker thread and read later inside the UI runnable, so the bar shows the
	 * total at the moment the runnable runs.
	 */
	private volatile double totalWorkDone = 0;

	public ProgressComposite(Composite parent, int style) {
		super(parent, style);
		this.display = getDisplay();
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		this.setLayout(layout );
		label = new Label(this, SWT.NONE);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		progressBar = new ProgressBar(this, SWT.HORIZONTAL);
		progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		label.setBackground(color);
		progressBar.setBackground(color);
	}

	@Override
	public void beginTask(final String name, final int totalWork) {
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				if (!isDisposed()) {
					label.setText(name);
					progressBar.setMaximum(totalWork);
				}
			}
		});
	}

	@Override
	public void done() {
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				if (!isDisposed()) {
					// The total jumps to the maximum set by beginTask, so the bar ends full.
					totalWorkDone = progressBar.getMaximum();
					progressBar.setSelection((int) totalWorkDone);
				}
			}
		});
	}

	@Override
	public void internalWorked(double work) {
		// The fraction is kept in the total, so steps below one still move the bar in the end.
		totalWorkDone += work - (int) work;
		worked((int)work);
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;

	}

	@Override
	public void setTaskName(final String name) {
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				if (!isDisposed())
					label.setText(name);
			}
		});
	}

	@Override
	public void subTask(final String name) {
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				if (!isDisposed())
					label.setText(name);
			}
		});

	}

	@Override
	public void worked(final int work) {
		// For example, internalWorked(2.5) adds 0.5 and then calls worked(2), leaving the total at
		// 2.5; the bar shows the whole part, 2.
		totalWorkDone += work;
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!isDisposed())
					progressBar.setSelection((int) totalWorkDone);
			}
		});
	}

}
