package com.talveno.mobilize.jte.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.talveno.mobilize.jte.service.impl.ConfigurationServiceImpl;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The preferences dialog under a display (DISPLAY, e.g. Xvfb); skipped without one.
 */
public class PreferencesDialogTest {

	protected Shell shell;
	protected ConfigurationServiceImpl configuration = new ConfigurationServiceImpl();
	protected PreferencesDialog dialog;

	@Before
	public void openDialog() throws Exception {
		assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		shell = new Shell(Display.getDefault());
		configuration.setLogRetentionInDays(7);
		configuration.setNumberOfConcurrentDownloads(9);
		configuration.setDoNotShowTransfersOlderThan(30);
		dialog = new PreferencesDialog(shell);
		dialog.setConfigurationService(configuration);
		dialog.open();
	}

	@After
	public void closeShell() {
		if (dialog != null) {
			dialog.close();
		}
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	public void steppedNumberBoxReachesTheConfiguration() {
		// GTK writes the new value as a deletion of the old text, then an insertion
		dialog.logRetentionInDaysField.setSelection(8);
		assertEquals("8", dialog.logRetentionInDaysField.getText());
		assertEquals(8, configuration.getLogRetentionInDays());
	}

	/** Keys typed through the X server, as a user types them into the box that has the focus. */
	@Test
	public void typedKeysKeepEachNumberBoxToItsRules() {
		// the downloads box opens focused with its number selected: a letter over it changes nothing
		type('x', 'x');
		assertEquals("9", dialog.downloadConcurrencyField.getText());
		// the Up arrow takes it from 9 to the service's maximum of 10, and tells so
		type((char) 0, SWT.ARROW_UP);
		assertEquals("10", dialog.downloadConcurrencyField.getText());
		assertTrue(dialog.downloadConcurrencyInfoLabel.getVisible());
		assertEquals("(at most 10)", dialog.downloadConcurrencyInfoLabel.getText());
		// a number above 90 typed into the transfer filter shows the hint
		dialog.doNotShowTransfersOlderThan.setFocus();
		type('9', '9');
		type('5', '5');
		assertEquals("95", dialog.doNotShowTransfersOlderThan.getText());
		assertTrue(dialog.inputHelper.getVisible());
		// only the 9 typed first is within the filter's maximum of 90
		assertEquals(Integer.valueOf(9), configuration.getDoNotShowTransfersOlderThan());
	}

	@Test
	public void recheckedBoxesStoreTheirNumbersAgain() {
		for (Button box : new Button[] { dialog.checkTransferFilter, dialog.checkLogRetention }) {
			box.setSelection(false);
			box.notifyListeners(SWT.Selection, new Event());
			box.setSelection(true);
			box.notifyListeners(SWT.Selection, new Event());
		}
		assertEquals(Integer.valueOf(30), configuration.getDoNotShowTransfersOlderThan());
		assertEquals(7, configuration.getLogRetentionInDays());
	}

	protected void type(char character, int keyCode) {
		Display display = Display.getDefault();
		for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
			Event event = new Event();
			event.type = type;
			event.character = character;
			event.keyCode = keyCode;
			display.post(event);
		}
		for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				display.timerExec(10, () -> { });
				display.sleep();
			}
		}
	}
}
