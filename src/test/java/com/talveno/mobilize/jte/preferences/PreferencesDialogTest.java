package com.talveno.mobilize.jte.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import com.talveno.mobilize.jte.service.impl.ConfigurationServiceImpl;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * The preferences dialog under a display (DISPLAY, e.g. Xvfb); skipped without one.
 */
public class PreferencesDialogTest {

	protected Shell shell;

	@After
	public void closeShell() {
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	public void steppedNumberBoxReachesTheConfiguration() {
		assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		shell = new Shell(Display.getDefault());
		ConfigurationServiceImpl configuration = new ConfigurationServiceImpl();
		configuration.setLogRetentionInDays(7);
		PreferencesDialog dialog = new PreferencesDialog(shell);
		dialog.setConfigurationService(configuration);
		dialog.open();
		// GTK writes the new value as a deletion of the old text, then an insertion
		dialog.logRetentionInDaysField.setSelection(8);
		assertEquals("8", dialog.logRetentionInDaysField.getText());
		assertEquals(8, configuration.getLogRetentionInDays());
		dialog.close();
	}
}
