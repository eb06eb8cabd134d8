package com.talveno.mobilize.jte.tabs.mxsubscriptions;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.model.Channel;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Shows the channels of a subscription as a tree, or an error panel in the same space when they
 * cannot be fetched. The StackLayout switches between the two.
 */
public class ChannelTreeComposite extends Composite {

	/** Logging */
	protected static final Logger logger = Logger.getLogger(ChannelTreeComposite.class);

	/**
	 * Pixel gap between the validation decoration image and the control.
	 */
	protected static final int IMAGE_MARGIN = 2;
	protected static final int TEXT_MARGIN = 2;
	
	/** The subscription the channels are enumerated from */
	protected Subscription subscription = null;
	
	/** Our subscription service */
	protected SubscriptionService subscriptionService = ServiceFactoryImpl.getInstance().getSubscriptionService();

	/** The tree item selected by the user */
	protected TreeItem selectedTreeItem = null;
	
	/** Flag indicating if the tree is in an error state and unused */
	protected boolean inError = false;
	
	/** The StackLayout for this control */
	protected StackLayout stackLayout = null;
	
	/** The error state composite to hold the error label */
	protected Composite errorComposite = null;
	
	/** The actual tree control */
	protected Tree channelTree = null;
	
	/** The decoration used to show error state */
	protected ControlDecoration controlValidationErrorDecoration = null;
	
	/**
	 * Initialize this ChannelTree
	 */
	public ChannelTreeComposite(Composite parent) {
		super(parent, SWT.NONE);
		
		// Initialize the two states of this control
		stackLayout = new StackLayout();
		// No top control is set until updateChannels runs, so neither child is shown before then.
		setLayout(stackLayout);
		
		// Create the tree control and listeners
		channelTree = new Tree(this, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		channelTree.addListener(SWT.Selection, new ChannelTreeSelectionListener());
		final ChannelTreeMouseHoverListener channelTreeMouseHoverListener = new ChannelTreeMouseHoverListener();
		// The same listener also handles Dispose, so an open tooltip shell goes away with the
		// tree.
		channelTree.addListener(SWT.Dispose, channelTreeMouseHoverListener);
		channelTree.addListener(SWT.MouseMove, channelTreeMouseHoverListener);
		channelTree.addListener(SWT.MouseHover, channelTreeMouseHoverListener);
		
		// Initialize the validation
		initValidation(this);
		
		// Create but do not layout the error composite
		errorComposite = initErrorComposite(this, SWT.BORDER);
	}
	
	/**
	 * Initialize the validation UI elements and default no-show state for this control
	 *  
	 * @param control The control the validation UI will be applied to
	 */
	protected void initValidation (Control control) {
		// Decorates this composite at its top right corner, so the marker stays in place whichever
		// child is on top.
		controlValidationErrorDecoration = new ControlDecoration(control, SWT.TOP|SWT.RIGHT);
		controlValidationErrorDecoration.setMarginWidth(IMAGE_MARGIN);
		
		// add a dispose listener to clean up after the control decoration
		control.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				controlValidationErrorDecoration.dispose();
			}}
		);
	}
	
	/**
	 * This method initializes errorComposite
	 * 
	 * @param parent The parent composite
	 * @param style The style of the error composite
	 */
	protected Composite initErrorComposite(Composite parent, int style) {
		// Error composite
		Composite errorComposite = new Composite(parent, style);
		// Two columns: the icon at top left, then the message, which takes all remaining width and
		// wraps.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		errorComposite.setLayout(layout);

		// The error image
		Label errorMessageImageLabel = new Label(errorComposite, SWT.NONE);
		// Each error panel gets its own image, freed with its label because SWT images are not
		// garbage collected.
		final Image errorImage = new Image(Display.getDefault(), ImageDataInitializer.getErrorIcon20());
		errorMessageImageLabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				errorImage.dispose();
			}
		});
		errorMessageImageLabel.setImage(errorImage);
		errorMessageImageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		// The label text
		Label errorMessageText = new Label(errorComposite, SWT.WRAP);

		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Lowers the text by one pixel relative to the icon.
		gridData.verticalIndent = 1;
		errorMessageText.setLayoutData(gridData);
		errorMessageText.setText(Messages.getString("ChannelTree.getChannelsList.errorMessage"));
		
		return errorComposite;
	}

	/**
	 * @return True if the channels retrieved from the last tree building operation could be retrieved from the server.
	 */
	public boolean updateChannels(Long selectedChannelId) {
		try
		{
			// Reset the component
			inError = false;
			// removeAll disposes the old items, whose dispose listeners free their icons. The
			// selection is cleared so a stale item is never returned.
			channelTree.removeAll();
			selectedTreeItem = null;
			
			GetChannelsListRunnable getChannelsListRunnable = new GetChannelsListRunnable();
			// showWhile runs the fetch synchronously on the calling thread behind a busy cursor,
			// so the results can be read right after.
			BusyIndicator.showWhile(Display.getDefault(), getChannelsListRunnable);
			
			if (getChannelsListRunnable.getException() != null) {
				// Rethrown only to reach the catch below, which logs it and switches to the error
				// panel; the tree stays empty.
				throw getChannelsListRunnable.getException();
			}
			
			List<Channel> channels = getChannelsListRunnable.getChannels();
			// A null selectedChannelId selects nothing. When several channels share the id, the
			// last one visited ends up selected.
			populateChannels(null, channels, selectedChannelId);
			
			if (selectedTreeItem != null) {	
	            // Scroll to the selected item
	            channelTree.showItem(selectedTreeItem);
			}
		}
		catch (Exception e) {
			inError = true;
			logger.error("Failed to update ChannelTree", e);
		}
		
		// Set after the try so that success and failure each pick their panel. layout(true) is
		// needed for StackLayout to show the new top control.
		stackLayout.topControl = (inError) ? errorComposite : channelTree;
		layout(true);

		return !inError;
	}
	
	/**
	 * Populate the Channel tree control by using the information in the specified Channel
	 * 
	 * @param parentItem Null or the parent TreeItem for this Channel
	 * @param channels The Channels to add to the tree
	 * @param selectedChannelId Null or the db identifier of the channel to select
	 * 
	 * @throws Exception
	 */
	protected void populateChannels(TreeItem parentItem, List<Channel> channels, Long selectedChannelId) throws Exception {
		// A null list adds nothing, which also ends the recursion at channels whose getChildren
		// returns null.
		if (channels != null) {
			try {
				for (Channel channel : channels) {
					TreeItem channelItem = null;
					if (parentItem == null) {
						// This is a top level channel
						channelItem = new TreeItem (channelTree, SWT.NONE);
					}
					else { 
						// This is a child channel
						channelItem = new TreeItem (parentItem, SWT.NONE);
					}
					channelItem.setText(channel.getName());
					
					// getId must not return null. Comparing it with a null selectedChannelId is
					// simply false.
					if (channel.getId().equals(selectedChannelId)) {
						channelItem.setChecked (true);
						selectedTreeItem = channelItem;
						channelTree.select(selectedTreeItem);
					}

					// Attach the channel data and the ACL icon to the item
					setChannelDataAndDecoration(channelItem, channel);

					// Iterate to children
					populateChannels(channelItem, channel.getChildren(), selectedChannelId);
				}
			}
			catch (Exception e) {
				logger.error("Failed to populate ChannelTree", e);
				// Logged at each recursion level on the way up, and then again by updateChannels.
				throw e;
			}
		}
	}
	
	/**
	 * Set our own data and decoration on this item. The Channel is stored
	 * in the data portion of the Tree Item.
	 * 
	 * @param channelItem The item being added to the tree
	 * @param channel The Channel this tree item represents
	 */
	protected void setChannelDataAndDecoration(TreeItem channelItem, Channel channel) {
		// getSelectedChannel and the hover tooltip read the Channel back from the item data.
		channelItem.setData(channel);

		// Pick an icon representative of the user's ACLs for the Channel
		Image channelACLIcon = null;
		// These checks mirror the tooltip texts in ChannelTreeMouseHoverListener. Keep the order
		// of rights checks the same in both.
		if (channel.getCanPublish() && channel.getCanRead()) {
			channelACLIcon = new Image(Display.getDefault(), ImageDataInitializer.getCategoryTreeArrowDownUp());
		}
		else if (channel.getCanPublish()) {
			channelACLIcon = new Image(Display.getDefault(), ImageDataInitializer.getCategoryTreeArrowUp());
		}
		else if (channel.getCanRead()) {
			channelACLIcon = new Image(Display.getDefault(), ImageDataInitializer.getCategoryTreeArrowDown());
		}
		else {
			channelACLIcon = new Image(Display.getDefault(), ImageDataInitializer.getCategoryTreeLocked());
		}
		// Every item owns its own Image, released by the dispose listener below.
		channelItem.setImage(channelACLIcon);
		
		// Add a dispose listener to tidy up the SWT resource when this item tree is being disposed of
		channelItem.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				Image aclIcon = ((TreeItem)e.widget).getImage();
				if (aclIcon != null) {
					aclIcon.dispose();
				}
			}
		});
	}
	
	/////////////////////////////////////////////////////////
	// Get/Set Methods
	/////////////////////////////////////////////////////////

	/**
	 * @return the subscription
	 */
	public Subscription getSubscription() {
		return subscription;
	}

	/**
	 * @param subscription the subscription to set
	 */
	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}
	
	/**
	 * @return True if this control is in an error state (enumerating channels)
	 */
	public boolean isInError() {
		return inError;
	}
	
	/**
	 * @see org.eclipse.swt.widgets.Control#forceFocus()
	 */
	public boolean forceFocus() {
		if (stackLayout != null && stackLayout.topControl != null) {
			return stackLayout.topControl.forceFocus();
		}
		return false;
	}
	
	/**
	 * @see org.eclipse.swt.widgets.Control#setFocus()
	 */
	public boolean setFocus() {
		// topControl is null until the first updateChannels call.
		if (stackLayout != null && stackLayout.topControl != null) {
			return stackLayout.topControl.setFocus();
		}
		return false;
	}
	
	/**
	 * Validate this control and display an corresponding error marker if invalid.
	 */
	public void validate() {
		// Our validation rule right now is simple - a mandatory selection needs to be made
		Channel channel = getSelectedChannel();
		if (channel == null) {
			showValidationErrorMarker(Messages.getString("ChannelTree.validation.error.required"));
		}
		else if (!channel.getCanRead() && !channel.getCanPublish()) {
			hideValidationErrorMarker();
		}
		else {
			hideValidationErrorMarker();
		}
	}
	
	/**
	 * Show the specified error string
	 * 
	 * @param errorString The error message to show.
	 */
	protected void showValidationErrorMarker(String errorString) {
		FieldDecoration dec = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR); 
		controlValidationErrorDecoration.setImage(dec.getImage());
		controlValidationErrorDecoration.setDescriptionText(errorString); 
		controlValidationErrorDecoration.setShowOnlyOnFocus(false);
		controlValidationErrorDecoration.show();
	}
	
	
	/**
	 * Hide the error marker on this control
	 */
	public void hideValidationErrorMarker() {
		controlValidationErrorDecoration.hide();
	}

	/**
	 * @return True if this control is valid (a channel has been selected)
	 */
	public boolean isValid() {
		Channel channel = getSelectedChannel();
		if (channel == null) {
			return false;
		}
		else if (!channel.getCanRead() && !channel.getCanPublish()) {
			return true;
		}
		else {
			return true;
		}
	}
	
	/**
	 * @return The selected Channel (essentially the user defined data portion of the selected tree item)
	 */
	public Channel getSelectedChannel() {
		if (this.selectedTreeItem == null) {
			return null;
		}
		else {
			// The cast holds because every item gets a Channel as data when it is populated.
			return (Channel)this.selectedTreeItem.getData();
		}
	}
	
	/**
	 * Listener invoked when the user selects an item on the tree.
	 */
	private final class ChannelTreeSelectionListener implements Listener {
		public void handleEvent (Event event) {
			// The tree is SWT.SINGLE, so event.item is the one current selection.
			final TreeItem treeItem = (TreeItem)event.item;
			selectedTreeItem = treeItem;

			// Hide validation marker if shown
			hideValidationErrorMarker();
		}
	}
	
	/** 
	 * Listener to provide custom tooltips for the Channel tree.
	 */
	private final class ChannelTreeMouseHoverListener  implements Listener {
		
		/** The tip shell and contained label when the hover mouse event occurs */
		Shell tip = null;
		Label label = null;

		/** Listens for specific events on our tooltip shell and dispose actions as applicable. */
		final Listener labelListener = new Listener () {
			// The tip shell closes when the pointer leaves the label or clicks it. The tip field
			// is not reset here, which is why MouseHover checks isDisposed.
			public void handleEvent (Event event) {
				Label label = (Label)event.widget;
				Shell shell = label.getShell ();
				switch (event.type) {
					case SWT.MouseDown:
						shell.dispose();
						break;
					case SWT.MouseExit:
						shell.dispose ();
						break;
				}
			}
		};
		
		/**
		 * Show a custom tooltip based on the hover event. The custom tooltip is depicted through a regular SWT standard Shell.
		 * This method disposes of the tip shell when the mouse moves or the tree is disposed, and constructs the tip Shell
		 * when a hover event occurs over a channel, positioning it above the mouse location.
		 */
		public void handleEvent (final Event event) {
			switch (event.type) {
				
				// Cleanup
				case SWT.Dispose:
				// Any mouse move over the tree closes the tip, so it lives only while the pointer
				// rests. tip is null whenever none is shown.
				case SWT.MouseMove:
					if (tip == null) {
						break;
					}
					tip.dispose ();
					tip = null;
					label = null;
					break;

				// Show our tooltip
				case SWT.MouseHover:
					// Determine if the item was hit without actually changing the selection set
					TreeItem treeItem = channelTree.getItem(new Point(event.x, event.y)); 
					// Only the item's own cell area counts, so hovering elsewhere in the row shows
					// no tip.
					if ((treeItem != null) && treeItem.getBounds (0).contains (new Point (event.x, event.y))) {
						Channel channel = (Channel)treeItem.getData();
						
						// Dispose of an older tip shell if one is still shown
						if (tip != null && !tip.isDisposed ()) {
							tip.dispose();
						}
						
						// NO_FOCUS and TOOL keep the tip from taking focus or showing as a normal
						// window. Parenting it to the tree's shell ties its lifetime to that
						// window.
						tip = new Shell(channelTree.getShell(), SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
						tip.setBackground(channelTree.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						FillLayout layout = new FillLayout();
						// Adds 2 pixels of padding left and right of the text.
						layout.marginWidth = 2;
						label = new Label (tip, SWT.NONE);
						label.setForeground (channelTree.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
						label.setBackground (channelTree.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
						
						if (channel.getCanPublish() && channel.getCanRead()) {
							label.setText(Messages.getString("ChannelTree.downupACLIconTooltipText"));
						}
						else if (channel.getCanPublish()) {
							label.setText(Messages.getString("ChannelTree.upACLIconTooltipText"));
						}
						else if (channel.getCanRead()) {
							label.setText(Messages.getString("ChannelTree.downACLIconTooltipText"));
						}
						else {
							label.setText(Messages.getString("ChannelTree.lockACLIconTooltipText"));
						}
						
						label.addListener (SWT.MouseExit, labelListener);
						label.addListener (SWT.MouseDown, labelListener);
						tip.setLayout (layout);
						Point size = tip.computeSize (SWT.DEFAULT, SWT.DEFAULT);
						// Places the tip's bottom edge at the pointer. A tip 18 pixels high,
						// hovered at y = 40, gets its top at tree y = 22, converted to display
						// coordinates.
						Point pt = channelTree.toDisplay (event.x, event.y - size.y);
						tip.setBounds (pt.x, pt.y, size.x, size.y);
						tip.setVisible (true);
					}
					break;
			}
		}
	}

    /**
     * Runnable which will retrieve channel data from the server.
     * Consuming objects should invoke Display#syncExec(Runnable runnable) or 
     * BusyIndicator.showWhile(Display display,Runnable runnable).
     */
    protected class GetChannelsListRunnable implements Runnable {
        
        /** If an error occurs during the channel fetching this is the error cause */
        protected Exception exception = null;
        
        /** The channels */
        protected List<Channel> channels = new ArrayList<Channel>();
        
        /** Enumerate the available channels */
        public void run() {
            try {
            	// The result replaces the empty default, and populateChannels tolerates a null
            	// result. On failure the empty list stays and the exception is kept, since run
            	// cannot throw checked exceptions.
            	channels = subscriptionService.getChannelsList(subscription);
            }
            catch (Exception e) {
                exception = e;
            }
        }
        
        /** @return The error condition of the load the last time it executed */
        public Exception getException() {
            return exception;
        }
        
        /** @return The channel list that was fetched */
        public List<Channel> getChannels() {
            return channels;
        }
    }
}
