// Stand-in for the RCP toolbox's ValidatingField: runs its validator on the control's text and shows or hides the field's error decoration.
package com.richclientgui.toolbox.validation;

import com.richclientgui.toolbox.validation.converter.IContentsStringConverter;
import com.richclientgui.toolbox.validation.validator.IFieldValidator;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.swt.widgets.Control;

public class ValidatingField<T> {

	protected final Control control;
	protected final IFieldValidator<T> validator;
	protected final ControlDecoration decoration;
	protected final IControlContentAdapter contentAdapter;
	protected final IContentsStringConverter<T> converter;

	/**
	 * The decoration starts hidden. The required flag is accepted for the callers' signature;
	 * every caller passes false and leaves emptiness to its validator.
	 */
	public ValidatingField(Control control, IFieldValidator<T> validator, ControlDecoration decoration,
			IControlContentAdapter contentAdapter, IContentsStringConverter<T> converter, boolean required) {
		this.control = control;
		this.validator = validator;
		this.decoration = decoration;
		this.contentAdapter = contentAdapter;
		this.converter = converter;
		decoration.hide();
	}

	public T getContents() {
		return converter.convertFromString(getStringContents());
	}

	public void setContents(T contents) {
		setStringContents(converter.convertToString(contents));
	}

	public String getStringContents() {
		return contentAdapter.getControlContents(control);
	}

	public void setStringContents(String contents) {
		contentAdapter.setControlContents(control, contents, contents.length());
	}

	/**
	 * Runs the validator on the current contents. A bad field shows its decoration with the error
	 * image registered as DEC_ERROR at this moment and the validator's message; a good one hides it.
	 */
	public boolean isValid() {
		boolean valid = validator.isValid(getContents());
		if (valid) {
			decoration.hide();
		} else {
			FieldDecoration error = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
			if (error != null) {
				decoration.setImage(error.getImage());
			}
			decoration.setDescriptionText(validator.getErrorMessage());
			decoration.show();
		}
		return valid;
	}

	public void validate() {
		isValid();
	}
}
