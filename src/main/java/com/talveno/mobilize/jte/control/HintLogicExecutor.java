package com.talveno.mobilize.jte.control;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.springframework.util.StringUtils;

/**
 * Base logic for implementing hints on Text or Combo controls. This really isn't inherently
 * complex but as it's used in several places and provides for functionality on multiple control
 * types, breaking this logic into its own class seemed simpler to manage.
 */
public class HintLogicExecutor
{	
	protected String hint = null;
	protected Color black = null;
	protected Color gray = null;
	protected HintedControlInterface control = null;
	protected char backupEchoChar = '\0';
	
	/**
	 * Sets up the control with listeners and dependencies
	 */
	public HintLogicExecutor(HintedControlInterface control) {
		this.control = control;
		
		black = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
		gray = getGrayColorFromProperties();
		
			// The gray Color is created by this executor, so it is disposed with the control. The
			// system black is not owned here and is not disposed.
			control.addListener(SWT.Dispose, new Listener()
			{
				public void handleEvent(Event e)
				{
					gray.dispose();
				}
			});
		
		
		control.addListener(SWT.FocusIn, new Listener()
		{
			public void handleEvent(Event e)
			{
				doFocusIn();
			}
		});
		
		control.addListener(SWT.FocusOut, new Listener()
		{
			public void handleEvent(Event e)
			{
				doFocusOut();
			}
		});
	}
	
	/**
	 * Handles the FocusIn event. Removes all modify listeners before clearing the hint
	 * so that no listener is triggered by it.
	 */
	public void doFocusIn()
	{
		// Calling setText fires SWT.Modify. Listeners are detached from a snapshot array and
		// re-added afterwards, so they never see the hint being swapped in or out.
		Listener[] modifyListeners = control.getListeners(SWT.Modify);
		for(Listener modifyListener : modifyListeners) {
			control.removeListener(SWT.Modify, modifyListener);
		}
		
		// Both checks are needed: text equal to the hint but shown in black is real user input,
		// not the hint.
		if (gray.equals(control.getForeground()) && control.getText().equals(control.getHint())) {
			control.setText("");
			markHinted(false);
		}
		
		// Replace all modify listeners
		for(Listener modifyListener : modifyListeners) {
			control.addListener(SWT.Modify, modifyListener);
		}
	}
	
	/**
	 * Handles the FocusOut event. Notice also that this removes the modify listeners before
	 * it does anything with the field, so showing the hint doesn't trigger any listeners.
	 */
	public void doFocusOut()
	{
		Listener[] modifyListeners = control.getListeners(SWT.Modify);
		for(Listener modifyListener : modifyListeners) {
			control.removeListener(SWT.Modify, modifyListener);
		}
		
		// Whitespace-only text counts as empty, so it is replaced by the hint and the spaces are
		// lost.
		if (control.getText().trim().length() == 0) {
			control.setText(control.getHint());
			markHinted(true);
		}
		
		// Replace all modify listeners
		for(Listener modifyListener : modifyListeners) {
			control.addListener(SWT.Modify, modifyListener);
		}
	}

	/**
	 * Sets the hint for the field.
	 * @param hint the text to display in gray
	 */
	public void setHint(String hint) {
		this.hint = hint;
	}
	
	/**
	 * Returns the current hint
	 */
	public String getHint() {
		return hint;
	}
	
	/**
	 * Setting the initial text for the field in a hint-friendly way. If applyHintOnEmpty is TRUE
	 * and text==null or text.length()==0, the hint will be shown immediately instead.
	 * @param text
	 * @param applyHintOnEmpty
	 */
	public void setText(String text, Boolean applyHintOnEmpty) {
		// A null applyHintOnEmpty throws NullPointerException when it is unboxed.
		if ( applyHintOnEmpty && (text == null || text.length()==0)) {
			text = control.getHint();
			markHinted(true);
		} else {
			markHinted(false);
		}

		control.setText(text);
	}
	
	/**
	 * Replacement for getText() that ensures provided text is not hint text by
	 * instead returning an empty string while the hint is showing. In all other cases,
	 * this operates like the regular getText() method. The adjustForHint flag is not used.
	 * @param adjustForHint
	 */
	public String getText(boolean adjustForHint) {
		if (gray.equals(control.getForeground()) && control.getText().equals(control.getHint())) {
			return "";
		} else {
			return control.getText();
		}
	}
	
	/**
	 * Toggles the various visual indicators required for hinted controls
	 * @param hinted if the hint is now showing
	 */
	protected void markHinted(boolean hinted) {		
		if (hinted) {
			control.setForeground(gray);
			// Clearing the echo char keeps the hint readable in password fields. The saved char is
			// restored only if it was nonzero.
			if (control.getEchoChar() != '\0') {
				backupEchoChar = control.getEchoChar();
			}
			control.setEchoChar('\0');
		} else {
			control.setForeground(black);
			if ( backupEchoChar != '\0') {
				control.setEchoChar(backupEchoChar);
				backupEchoChar = '\0';
			}
		}
	}		
	
	/**
	 * Returns the correct gray font color based on the current user's operating system
	 * @return the gray color
	 */
	protected Color getGrayColorFromProperties() {
		Color grayColor = null;
		
		String[] stringArrayRgb = null;
		if (ThickClient.MAC_OS_X) {
			// The property must hold three comma-separated integers, e.g. "128,128,128" gives
			// RGB(128,128,128). Entries are not trimmed, so "128, 128" fails in parseInt. Fewer
			// than three entries throws ArrayIndexOutOfBoundsException.
			stringArrayRgb = StringUtils.commaDelimitedListToStringArray(Messages.getString("HintLogicExecutor.gray.color.rgb.mac"));
		} else {
			stringArrayRgb = StringUtils.commaDelimitedListToStringArray(Messages.getString("HintLogicExecutor.gray.color.rgb.win"));
		}
				
		// This creates a new Color on every call, and the caller must dispose it.
		grayColor = new Color(Display.getDefault(), new RGB(Integer.parseInt(stringArrayRgb[0]),
				            			Integer.parseInt(stringArrayRgb[1]),
				            			Integer.parseInt(stringArrayRgb[2])));
		
		return grayColor;
	}
}
