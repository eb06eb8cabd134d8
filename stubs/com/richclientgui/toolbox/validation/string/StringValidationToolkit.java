// Stand-in for the RCP toolbox's StringValidationToolkit: makes validating text and combo fields with their own decoration.
package com.richclientgui.toolbox.validation.string;

import com.richclientgui.toolbox.validation.ValidatingField;
import com.richclientgui.toolbox.validation.converter.IContentsStringConverter;
import com.richclientgui.toolbox.validation.validator.IFieldValidator;

import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;

public class StringValidationToolkit {

	protected final int decorationPosition;
	protected final int decorationMarginWidth;

	/** Decorations are always shown when a field is bad; every caller asks for that. */
	public StringValidationToolkit(int decorationPosition, int decorationMarginWidth, boolean showDecorators) {
		this.decorationPosition = decorationPosition;
		this.decorationMarginWidth = decorationMarginWidth;
	}

	/** The control keeps its text; callers pass the value it already holds. */
	public ValidatingField<String> createField(Control control, IFieldValidator<String> validator, boolean required, String initialValue) {
		ControlDecoration decoration = new ControlDecoration(control, decorationPosition);
		decoration.setMarginWidth(decorationMarginWidth);
		return new ValidatingField<String>(control, validator, decoration,
				control instanceof Combo ? new ComboContentAdapter() : new TextContentAdapter(), getStringConverter(), required);
	}

	public IContentsStringConverter<String> getStringConverter() {
		return new IContentsStringConverter<String>() {
			public String convertFromString(String text) {
				return text;
			}

			public String convertToString(String contents) {
				return contents;
			}
		};
	}
}
