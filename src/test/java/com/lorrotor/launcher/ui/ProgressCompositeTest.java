/*
 * Calls done on a ProgressComposite, disposes its shell at once, then dispatches every pending
 * event and checks that none of them throws once the widget is gone.
 */
package com.lorrotor.launcher.ui;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

public class ProgressCompositeTest {

	@Test
	public void doneAfterTheSplashIsGone() {
		Display display = new Display();
		try {
			Shell shell = new Shell(display);
			ProgressComposite monitor = new ProgressComposite(shell, SWT.NONE);
			monitor.done();
			shell.dispose();
			assertDoesNotThrow(() -> {
				while (display.readAndDispatch()) {
				}
			});
		} finally {
			display.dispose();
		}
	}
}
