package com.talveno.mobilize.jte.control;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Exactly like a regular {@link Text} but provides for hints to be added for it.
 */
public class TextWithHint extends Text implements HintedControlInterface
{	

	/**
	 * One executor per control, holding the hint and the saved echo char.
	 */
	HintLogicExecutor hintLogicExecutor = null;
	
	/**
	 * Creates the text field by delegating to the super method
	 * @param parent
	 * @param style
	 */
	public TextWithHint(Composite parent, int style)
	{		
		super(parent, style);
		
		// Must run after super so the listeners attach to a constructed widget. Text's own echo
		// char methods satisfy the interface, so a password field shows its hint in plain text and
		// gets its echo char back once real text is entered.
		hintLogicExecutor = new HintLogicExecutor(this);
	}
	
	/**
	 * SWT throws on subclassing its widgets unless this check is overridden to do nothing.
	 */
	protected void checkSubclass ()
	{
	} 
	
	/**
	 * Sets the hint for the text field.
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
