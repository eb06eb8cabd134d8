/*
 * Extends the string validation toolkit so that a text field's validation decoration can be hidden
 * or shown on demand. createValidatingTextField builds each field with its own ControlDecoration
 * and records it in a map keyed by that field. The hide and show methods look the decoration up
 * there, and do nothing for fields not created through this class.
 */
package com.talveno.mobilize.jte.control;

import com.richclientgui.toolbox.validation.ValidatingField;
import com.richclientgui.toolbox.validation.string.StringValidationToolkit;
import com.richclientgui.toolbox.validation.validator.IFieldValidator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.widgets.Text;

public class EnhancedStringValidationToolkit extends StringValidationToolkit {

	protected int decoratorPosition = 16908288;
	protected int decoratorMarginWidth = 2;
	protected Map<ValidatingField<String>,ControlDecoration> controlDecorations = new HashMap<ValidatingField<String>,ControlDecoration>();
	
	public EnhancedStringValidationToolkit(int decoratorPosition, int decoratorMarginWidth, boolean showDecorators) {
		super(decoratorPosition, decoratorMarginWidth, showDecorators);
		// Kept here because createValidatingTextField builds its own decoration from these values
		// instead of leaving that to the superclass.
		this.decoratorPosition = decoratorPosition;
		this.decoratorMarginWidth = decoratorMarginWidth;		
	}

	public ValidatingField<String> createValidatingTextField(final Text text, IFieldValidator<String> fieldValidator) {
		ControlDecoration controlDecoration = new ControlDecoration(text, decoratorPosition);
		controlDecoration.setMarginWidth(decoratorMarginWidth);
		// The anonymous subclass routes the typed contents accessors to the string ones, since the
		// content type is already String.
		final ValidatingField<String> validatingTextField = new ValidatingField<String>(text, fieldValidator, controlDecoration,
				new TextContentAdapter(), getStringConverter(), false) {
			/**
			 * Delegates to the string-based contents accessors
			 */
			@Override
			public String getContents() {
				return super.getStringContents();
			}

			@Override
			public void setContents(String contents) {
				super.setStringContents(contents);
			}
		};		
		// Entries are never removed, so the map keeps every created field reachable for this
		// toolkit's lifetime.
		controlDecorations.put(validatingTextField, controlDecoration);
		return validatingTextField;
	}
	
	public void hideControlDecoration(ValidatingField<String> validatingTextField) {
		ControlDecoration controlDecoration = controlDecorations.get(validatingTextField);
		if (controlDecoration != null) {
			controlDecoration.hide();
		}
	}

	public void showControlDecoration(ValidatingField<String> validatingTextField, String descriptionText) {
		ControlDecoration controlDecoration = controlDecorations.get(validatingTextField);
		if (controlDecoration != null) {
			// Setting the description before show means the decoration appears with the new text.
			controlDecoration.setDescriptionText(descriptionText);
			controlDecoration.show();
		}
	}
}
