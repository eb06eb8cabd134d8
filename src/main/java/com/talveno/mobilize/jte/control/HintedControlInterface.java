package com.talveno.mobilize.jte.control;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Listener;

/**
 * Shared interface for HintedControls, so that the generic public API will still be the same with
 * all Hinted Control objects. Abstracting things out this way means we won't have to worry ever having
 * to implement methods we might not need for hints on controls that are too different from a Text or Combo
 * control. As additional hinted control subtypes are created this should be used to ensure we have a solid
 * public API.
 */
public interface HintedControlInterface {
	//Copy of regular Control public api
	public Listener[] getListeners(int eventType);
	/**
	 * The executor removes and re-adds Modify listeners through these around every hint swap.
	 */
	public void addListener(int eventType, Listener listener);
	public void removeListener(int eventType, Listener listener);
	
	//Copy of regular Text public api
	public String getText();
	/**
	 * Hint-aware read that returns "" while the hint is shown in gray.
	 */
	public String getText(boolean adjustForHint);
	/**
	 * The plain setter fires Modify listeners unless they are detached first.
	 */
	public void setText(java.lang.String text);
	
	//Copy of regular Control public api
	public Color getForeground();
	/**
	 * The foreground colour is how the executor tells the hint apart from real text.
	 */
	public void setForeground(Color color);
	
	//Our additions
	public String getHint();
	public void setHint(String hint);
	
	//Hints on password fields have to handle password echo char without breaking
	public void setEchoChar (char echo);
	/**
	 * Implementations without an echo char return '\0', which the executor treats as nothing to
	 * restore.
	 */
	public char getEchoChar ();
	
	//Hint-aware variant of setText
	public void setText (java.lang.String string, Boolean applyHintOnEmpty);
}
