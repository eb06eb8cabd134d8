/*
 * A tab folder that holds a transfers tab and a subscriptions tab, drawn with vertical grey
 * gradients for the folder and blue ones for the selected tab. The constructor only styles the
 * folder. open() builds both panels with this folder as their parent, initialises them and picks
 * the starting tab from the subscription count. setUpdateAvailable reaches into both panels, so it
 * needs open() to have run first; before that the panel fields are null.
 */
package com.talveno.mobilize.jte.dialog;

import com.talveno.mobilize.jte.ThickClientTrayItem;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.SubscriptionsPanel;
import com.talveno.mobilize.jte.tabs.transfers.TransfersPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class MainDialog extends CTabFolder
{
    protected final Color backgroundColor1 = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
    protected final Color backgroundColor2 = new Color(Display.getCurrent(), new RGB(240, 240, 240));
    protected final Color backgroundColor3 = new Color(Display.getCurrent(), new RGB(220, 220, 220));   
        
    protected final Color selectionBackgroundColor1 = new Color(Display.getCurrent(), new RGB(225, 233, 241));
    protected final Color selectionBackgroundColor2 = new Color(Display.getCurrent(), new RGB(162, 187, 213));
    protected final Color selectionBackgroundColor3 = new Color(Display.getCurrent(), new RGB(153, 180, 209));

	protected SubscriptionsPanel subscriptionsPanel = null;
	protected TransfersPanel transfersPanel = null;
	protected SubscriptionService subscriptionService = null; 
	
	public MainDialog(Shell parent)
	{
	    super(parent, SWT.NONE|SWT.BORDER);
	    
	    // Makes the tabs 4 pixels taller than the height SWT computed for them.
	    this.setTabHeight(this.getTabHeight() + 4);
	    
        // The percents array has one entry fewer than the colors array. With vertical set to true,
        // the background shades from white at the top to the first grey at 50% of the height, then
        // to the darker grey at the bottom.
        setBackground(new Color[] { backgroundColor1, backgroundColor2, backgroundColor3 }, new int[] { 50, 100 }, true);
        // Uses the same 50/100 stops as the background, so the selected tab shades from the pale
        // blue to the mid blue over the top half and stays that blue to the bottom.
        setSelectionBackground(new Color[] { selectionBackgroundColor1, selectionBackgroundColor2, selectionBackgroundColor2 }, new int[] { 50, 100 }, true);        
	}
	
	public void open()
	{
         transfersPanel = new TransfersPanel(this, 0);  
         subscriptionsPanel = new SubscriptionsPanel(this, 0);
         
         // Both panels exist before either init() call runs, so each panel's init can already see
         // its sibling under this folder.
         subscriptionsPanel.init();
         transfersPanel.init();
         
         subscriptionService = ServiceFactoryImpl.getInstance().getSubscriptionService();
         // The subscriptions tab opens first only when the service exists and reports zero
         // subscriptions. If the service is null or there is at least one subscription, the
         // transfers tab is selected.
         if (subscriptionService != null &&
             subscriptionService.getAllSubscriptions().size() == 0) {
             setSelection(subscriptionsPanel);
         } else {
             setSelection(transfersPanel);
         }          
         // Sizes the folder to its preferred size now that both panels have their content.
         pack();
	}
	
	public SubscriptionsPanel getSubscriptionsPanel() {
	    return this.subscriptionsPanel;
	}
	
	public TransfersPanel getTransfersPanel() {
	    return this.transfersPanel;
	}	
	
    /**
     * Shows or hides the update tray menu item and the update status of both tabs' toolbars.
     * @param updateAvailable whether an update is available
     */
    public void setUpdateAvailable(boolean updateAvailable) {    
        // Throws a NullPointerException if called before open(), because the panel getters return
        // null until then.
        ThickClientTrayItem.getInstance().showUpdateTrayMenuItem(updateAvailable);
        getTransfersPanel().getRightToolbar().setUpdateStatus(updateAvailable);
        getSubscriptionsPanel().getRightToolbar().setUpdateStatus(updateAvailable);
    }	
}
