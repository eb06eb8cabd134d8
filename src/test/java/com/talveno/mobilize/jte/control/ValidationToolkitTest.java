package com.talveno.mobilize.jte.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.richclientgui.toolbox.validation.ValidatingField;
import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.validation.ProviderNickNameValidator;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The validation stand-in as the preferences and subscription dialogs use it: a bad field shows
 * its decoration with the registered error image and the validator's message; a mended one hides
 * it. Needs a display (DISPLAY, e.g. Xvfb); skipped without one.
 */
public class ValidationToolkitTest {

	protected Display display;
	protected Shell shell;
	protected Image errorImage;

	@Before
	public void openShell() {
		assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		display = Display.getDefault();
		shell = new Shell(display);
		errorImage = new Image(display, 20, 20);
		FieldDecorationRegistry.getDefault().registerFieldDecoration(FieldDecorationRegistry.DEC_ERROR, null, errorImage);
	}

	@After
	public void closeShell() {
		if (shell != null) {
			FieldDecorationRegistry.getDefault().unregisterFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
			shell.dispose();
			errorImage.dispose();
		}
	}

	@Test
	public void badFieldIsMarkedAndClearedWhenMended() {
		EnhancedStringValidationToolkit toolkit = new EnhancedStringValidationToolkit(SWT.RIGHT | SWT.CENTER, 2, true);
		Text text = new Text(shell, SWT.BORDER);
		shell.open();
		ValidatingField<String> field = toolkit.createValidatingTextField(text, new ProviderNickNameValidator());
		ControlDecoration decoration = toolkit.controlDecorations.get(field);
		assertFalse(decoration.isVisible());

		assertFalse(field.isValid());
		assertTrue(decoration.isVisible());
		assertSame(errorImage, decoration.getImage());
		assertEquals(Messages.getString("EditSubscriptionDialog.providerNickNameText.error.required"), decoration.getDescriptionText());

		text.setText("Acme");
		field.validate();
		assertFalse(decoration.isVisible());
		assertTrue(field.isValid());
		assertEquals("Acme", field.getContents());
	}

	@Test
	public void toolkitFieldReadsACombo() {
		org.eclipse.swt.widgets.Combo combo = new org.eclipse.swt.widgets.Combo(shell, SWT.NONE);
		combo.setText("");
		ValidatingField<String> field = new EnhancedStringValidationToolkit(SWT.RIGHT, 2, true).createField(combo, new ProviderNickNameValidator(), false, "");
		assertFalse(field.isValid());
		combo.setText(new String(new char[300]).replace('\0', 'x'));
		assertFalse(field.isValid());
		combo.setText("Acme");
		assertTrue(field.isValid());
	}
}
