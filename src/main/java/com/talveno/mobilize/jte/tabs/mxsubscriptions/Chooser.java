/*
 * Lays out a bordered hint text field that stretches across the row and a push button beside it,
 * in a two-column grid with no margins. The children are built in the constructor, so the getters
 * return them at once. Validation is attached later through initValidation, which reads the
 * laid-out bounds of both children, so it belongs after layout; until then validate does nothing.
 * setEnabled switches both children together.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions;

import com.richclientgui.toolbox.validation.ValidatingField;
import com.richclientgui.toolbox.validation.string.StringValidationToolkit;
import com.richclientgui.toolbox.validation.validator.IFieldValidator;
import com.talveno.mobilize.jte.control.TextWithHint;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class Chooser extends Composite {
	protected TextWithHint textControl = null;
	protected Button buttonControl = null;
	/**
	 * Null until initValidation runs; validate checks for null, but isValid reads it directly, so
	 * initValidation must come first.
	 */
	protected ValidatingField<String> validatingField = null;
	
	public Chooser(Composite parent) {
		super(parent, SWT.NONE);
		
		createContent();
	}
	
	public void createContent() {
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		this.setLayout(layout);
		
		textControl = new TextWithHint(this, SWT.BORDER);
		textControl.setTextLimit(1024);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		textControl.setLayoutData(gridData);
		
		buttonControl = new Button(this, SWT.NONE);
	}
	
	public TextWithHint getTextControl() {
		return textControl;
	}
	
	public Button getButtonControl() {
		return buttonControl;
	}
	
	public boolean isValid() {
		return this.validatingField.isValid();
	}
	
	public void validate() {
		if (validatingField != null)
			this.validatingField.validate();
	}
	
	/**
	 * Example: text at x=0 with width 200 and button at x=205 with width 30 give 235 - 200 + 2 =
	 * 37 pixels. Before layout both bounds are zero, which gives a margin of 2.
	 */
	public void initValidation(IFieldValidator<String> validator) {
		Rectangle folderTextRectangle = textControl.getBounds();
		Rectangle mButtonRectangle = buttonControl.getBounds();
		
		// Margin for the validation decorator: the distance from the right edge of the text control
		// to the right edge of the button, plus a small gap.
		int decoratorMarginWidth = (mButtonRectangle.x + mButtonRectangle.width) -
			(folderTextRectangle.x + folderTextRectangle.width) + 2;
		
		StringValidationToolkit validationToolkit = new StringValidationToolkit(SWT.RIGHT|SWT.CENTER,
				decoratorMarginWidth, true);
		
		this.validatingField = validationToolkit.createField(textControl, validator, false, textControl.getText());
	}

	/**
	 * Passes the flag to both children without calling super, so the composite's own enabled state
	 * is left alone.
	 */
	public void setEnabled(boolean enabled) {
		textControl.setEnabled(enabled);
		buttonControl.setEnabled(enabled);
	}
}
