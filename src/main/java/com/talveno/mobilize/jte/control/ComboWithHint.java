package com.talveno.mobilize.jte.control;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Exactly like a regular {@link Combo} but provides for hints to be added for it.
 */
public class ComboWithHint extends Combo implements HintedControlInterface
{	

	HintLogicExecutor hintLogicExecutor = null;
	
	/**
	 * Creates the combo by delegating to the super method
	 * @param parent
	 * @param style
	 */
	public ComboWithHint(Composite parent, int style)
	{		
		super(parent, style);
		
		// Must run after super so the executor can attach its Dispose, FocusIn and FocusOut
		// listeners to a constructed widget.
		hintLogicExecutor = new HintLogicExecutor(this);
	}
	
	/**
	 * SWT throws on subclassing its widgets unless this check is overridden to do nothing.
	 */
	protected void checkSubclass ()
	{
	} 
	
	/**
	 * Sets the hint for the field.
	 * @param hint the text to display in gray
	 */
	@Override
	public void setHint(String hint) {
		hintLogicExecutor.setHint(hint);
	}
	
	/**
	 * Returns the current hint
	 */
	@Override
	public String getHint() {
		return hintLogicExecutor.getHint();
	}
	
	/**
	 * Setting the initial text for the field in a hint-friendly way. If applyHintOnEmpty is TRUE
	 * and text==null or text.length()==0, the hint will be shown immediately instead.
	 * @param text
	 * @param applyHintOnEmpty
	 */
	@Override
	public void setText(String text, Boolean applyHintOnEmpty) {
		hintLogicExecutor.setText(text, applyHintOnEmpty);
	}
	
	/**
	 * Disabled
	 */
	@Override
	public void setEchoChar (char echo) {
		// Combo has no echo char, so this does nothing and exists only to satisfy
		// HintedControlInterface.
		return;
	} 
	
	/**
	 * Disabled.
	 */
	@Override
	public char getEchoChar () {
		// Returning '\0' means markHinted never has an echo char to restore for a combo.
		return 0;
	}
	
	/**
	 * Replacement for getText() that ensures provided text is not hint text by
	 * instead returning an empty string while the hint is showing. In all other cases,
	 * this operates like the regular getText() method. The adjustForHint flag is not used.
	 * @param adjustForHint
	 */
	@Override
	public String getText(boolean adjustForHint) {
		return hintLogicExecutor.getText(adjustForHint);
	}
}
