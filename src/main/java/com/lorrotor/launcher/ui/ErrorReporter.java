/*
 * Shows an error message in a modal SWT message box, running the dialog on the UI thread and
 * blocking the caller until the user closes it. A null or disposed shell is replaced by a new
 * top-level shell before the box opens. Without a usable shell, the message is logged instead.
 */
package com.lorrotor.launcher.ui;

import com.lorrotor.launcher.LorrotorLauncher;
import com.lorrotor.lib.ParamCheck;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * SWT implementation of IErrorReporter
 */
public class ErrorReporter implements IErrorReporter {
	
	private Shell shell;

	/**
	 * no-arg Constructor.
	 */
	public ErrorReporter() {
		//intentionally blank
	}

	/**
	 * Constructor.
	 * @param shell parent shell for the error dialog
	 */
	public ErrorReporter(Shell shell) {
		ParamCheck.isNotNull("shell", shell);
		this.shell = shell;
	}

	public void showError(final String message) {
		// syncExec makes the calling thread wait until the dialog has been dismissed.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				// A shell disposed since construction is dropped so a fresh one is created below.
				if (shell == null || shell.isDisposed()) {
					shell = null;
				}
				if (shell == null) {
					shell = new Shell(Display.getDefault());
				}
				if (shell.isDisposed()) {
					LorrotorLauncher.log("Shell was disposed. Could not display error dialog.\n" + message);
				} else {
					int style = SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR;
					MessageBox box = new MessageBox(shell, style);
					box.setText("Launcher Error");
					box.setMessage(message);
					// open blocks until the user presses OK.
					box.open();
				}
			}
		});
	}
}
