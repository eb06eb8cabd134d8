/*
 * Shows subscriptions in an SWT table whose rows are filled on request through SetData, each row
 * from the element at the same position in the subscriptions list, so that list must stay in row
 * order. The status column gets its text and a warning or error icon when the row is filled. A
 * paint pass then underlines actionable statuses or draws a quality star image after GOOD ones.
 * Mouse handlers use the same status rules to show a hand cursor over actionable status cells, and
 * on click they open the edit dialog, change the main dialog selection or ask to accept a
 * certificate. The shared images are created with this object and disposed with the table widget.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.dialog.ConfirmationDialog;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Subscription.SubscriptionStatusType;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.table.AbstractTable;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners.SubscriptionCellSelectionListener;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SubscriptionsTable extends AbstractTable<Subscription>{
		
	/**
	 * Backing rows for the table: row i is drawn from element i, and setObjects replaces the
	 * reference.
	 */
	protected List<Subscription> subscriptions = new ArrayList<Subscription> ();
	
	/**
	 * Taken once from the service factory when the object is built; used for lookups by id and for
	 * auth and certificate actions.
	 */
	protected MainController mainController = ServiceFactoryImpl.getInstance().getMainController();
	
	/**
	 * Status column position, shared by the fill, paint and mouse code and matching case 5 of the
	 * comparator.
	 */
	private final int SUBSCRIPTION_STATUS_INDEX = 5;
	
	/**
	 * Six titles in column order; column 0 is the untitled icon column, whose sort listener init
	 * removes.
	 */
	protected String[] titles = {
			"",
			Messages.getString("SubscriptionsPanel.feed"),
			Messages.getString("SubscriptionsPanel.provider"),
			Messages.getString("SubscriptionsPanel.downloadFolder"),
			Messages.getString("SubscriptionsPanel.uploadFolder"),
			Messages.getString("SubscriptionsPanel.status")
	};
		
	/**
	 * One pixel width per title, in the same order; the narrow 28 holds the feed icon in column 0.
	 */
	protected int[] defaultColumnWidths = {
			28,
			150,
			150,
			200,
			200,
			422
	};
	
	/**
	 * Built from Display.getCurrent, which is only non-null on a UI thread, so the table must be
	 * constructed there; every image here is released by the dispose listener added in init.
	 */
	private final Image DEFAULT_FEED_IMAGE = new Image (Display.getCurrent(), ImageDataInitializer.load(Messages.getString("SubscriptionsPanel.defaultFeedImage")));
	private final Image ONE_STAR_QUALITY_IMAGE = new Image (Display.getCurrent(), ImageDataInitializer.load(Messages.getString("Transfer.downloadQuality.image.http")));
	private final Image TWO_STAR_QUALITY_IMAGE = new Image (Display.getCurrent(), ImageDataInitializer.load(Messages.getString("Transfer.downloadQuality.image.tcp")));
	private final Image THREE_STAR_QUALITY_IMAGE = new Image (Display.getCurrent(), ImageDataInitializer.load(Messages.getString("Transfer.downloadQuality.image.udp")));
	private final Image CHANNEL_ERROR_IMAGE = new Image (Display.getCurrent(), ImageDataInitializer.load(Messages.getString("SubscriptionsPanel.errorFeedImage")));
	private final Image CHANNEL_WARNING_IMAGE = new Image (Display.getCurrent(), ImageDataInitializer.load(Messages.getString("SubscriptionsPanel.warningFeedImage")));	

	@Override
	public void init() {
		super.init();
		
		// Runs after super.init so that the table and column 0 exist; without the listener the
		// icon column ignores header clicks, which the comparator would treat as all-equal anyway.
		table.getColumn(0).removeListener(SWT.Selection, getTableSortListener());
		
		// SWT images hold OS resources that garbage collection does not free, so they are released
		// when the table widget is disposed.
		table.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				//dispose of the feed images
				DEFAULT_FEED_IMAGE.dispose();
				CHANNEL_ERROR_IMAGE.dispose();
				CHANNEL_WARNING_IMAGE.dispose();
				ONE_STAR_QUALITY_IMAGE.dispose();
				TWO_STAR_QUALITY_IMAGE.dispose();
				THREE_STAR_QUALITY_IMAGE.dispose();
			}
		});		
	}

	public SubscriptionsTable(Composite parentComposite, SubscriptionsPanel subscriptionsPanel) {
		super(parentComposite, subscriptionsPanel, subscriptionsPanel.getParent());
	}
	
	@Override
	protected void addSetDataListener() {
		// The paint pass reads the status text this fill writes, so both listeners are attached
		// together.
		addPaintListener();
		table.addListener (SWT.SetData, new Listener () {
			public void handleEvent (Event e) {
				final TableItem item = (TableItem) e.item;
				// Row position indexes straight into subscriptions, so a list shorter than the
				// table's item count fails here.
				int index = table.indexOf(item);
				Subscription subscription = subscriptions.get(index);
								
				AuthRetryConfiguration authRetryConfiguration = mainController.getAuthRetryConfiguration();
				// The id is stored boxed as a Long, which the mouse handlers cast back to fetch
				// the subscription from the controller.
				item.setData(subscription.getId());
				// Disabled transfers show an empty path, matching the comparator's empty sort key;
				// the status cell starts as the status description and may be overwritten below.
				item.setText (new String [] {"" , subscription.getCategoryName(),subscription.getName(), subscription.getEnableDownload()?subscription.getDownloadPath():"", subscription.getEnableUpload()?subscription.getUploadPath():"", subscription.getProviderStatus().getDescription() });
				
				item.setImage (0, DEFAULT_FEED_IMAGE);

				switch (subscription.getProviderStatus()){
        			case GOOD:
						// GOOD rows show a transfer-quality message instead; for HTTP, TCP or UDP
						// the last download time, formatted with the configured pattern, is the
						// single argument to the description template.
						switch( subscription.getLastDownloadQuality() ) {
							case NONE:
								item.setText(SUBSCRIPTION_STATUS_INDEX, Messages.getString("Transfer.downloadQuality.message.none") );
								break;
							case ERROR:
								item.setText(SUBSCRIPTION_STATUS_INDEX, Messages.getString("Transfer.downloadQuality.message.error") );
								break;
							case HTTP:
							case TCP:
							case UDP:
							{
								SimpleDateFormat formatter = new SimpleDateFormat(Messages.getString("ThickClient.lastDownloadTimeFormat"));
								String lastDownloadTime = formatter.format(subscription.getLastDownloadTime());
								String message = String.format(Messages.getString("SubscriptionsPanel.subscriptionStatus.good.description"), new Object[] { lastDownloadTime });
								item.setText(SUBSCRIPTION_STATUS_INDEX, message );
								break;
							}
							default:
								break;
						}
						break;
        			case CONNECTION_PROBLEM:
        			case LICENSE_PROBLEM:
        			case PENDING_PASSWORD_RESOLUTION:
        			case PENDING_CERT_RESOLUTION:
        			case CATEGORY_NOT_AVAILABLE:
        			case CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD:
        			case CATEGORY_NOT_AVAILABLE_FOR_UPLOAD:
        				// These statuses get a warning icon but keep the plain description; the
        				// cursor and click handlers treat them as not actionable.
        				item.setImage(SUBSCRIPTION_STATUS_INDEX, CHANNEL_WARNING_IMAGE);
        				break;
        			case SUSPEND_PASSWORD:
        			case SUSPEND_CERT:
        				// While auth retries are pending, a suspended row reads as reconnecting
        				// with a warning icon; otherwise it shows the error icon and its
        				// description.
        				if(authRetryConfiguration.isAuthRetriesPending()){
        					item.setImage(SUBSCRIPTION_STATUS_INDEX, CHANNEL_WARNING_IMAGE);
        					item.setText(SUBSCRIPTION_STATUS_INDEX, Messages.getString("SubscriptionsPanel.subscriptionStatus.reconnecting.description") );
        				} else {
        					item.setImage(SUBSCRIPTION_STATUS_INDEX, CHANNEL_ERROR_IMAGE);
        				}
        				break;
        		}
			}
		});
	}

	public void addPaintListener() {
		table.addListener(SWT.PaintItem, new Listener(){

		@Override
		public void handleEvent(Event event) {
			final TableItem item = (TableItem) event.item;
			
			final int index = table.indexOf(item);
						
			if (event.index == SUBSCRIPTION_STATUS_INDEX) {

				String providerStatusText = item.getText(event.index);
				// The text width measured with this GC sizes the underline and places the star
				// image right after the text.
				Point textSize = event.gc.stringExtent(providerStatusText);

				int cellHeight = item.getBounds(SUBSCRIPTION_STATUS_INDEX).height;
				Rectangle rect = item.getTextBounds(SUBSCRIPTION_STATUS_INDEX);
				
				Subscription subscription = subscriptions.get(index);
				
				// Every status except GOOD and the four warning-only ones gets a one-pixel
				// underline 3 pixels above the cell bottom, which covers the suspend and category
				// statuses that get a hand cursor; e.g. a 20-pixel row starting at y 40 has its
				// line at y 57.
				if (!SubscriptionStatusType.GOOD.equals(subscription.getProviderStatus())
						&& !SubscriptionStatusType.CONNECTION_PROBLEM.equals(subscription.getProviderStatus())
						&& !SubscriptionStatusType.LICENSE_PROBLEM.equals(subscription.getProviderStatus())
						&& !SubscriptionStatusType.PENDING_PASSWORD_RESOLUTION.equals(subscription.getProviderStatus())
						&& !SubscriptionStatusType.PENDING_CERT_RESOLUTION.equals(subscription.getProviderStatus())) {
					event.gc.setLineWidth(1);
		
					event.gc.drawLine(rect.x,
							event.y + cellHeight - 3,
							textSize.x + rect.x,
							event.y + cellHeight - 3);
				} else if (SubscriptionStatusType.GOOD.equals(subscription.getProviderStatus())) {
					
					// Star count follows the last transfer quality: one for HTTP, two for TCP,
					// three for UDP, drawn at the text's top edge just past its end; other
					// qualities draw nothing.
					switch (subscription.getLastDownloadQuality()) {
						case HTTP:
							event.gc.drawImage(ONE_STAR_QUALITY_IMAGE, 
											   rect.x + textSize.x, 
											   rect.y);
							break;
						
						case TCP:
							event.gc.drawImage(TWO_STAR_QUALITY_IMAGE, 
							   				   rect.x + textSize.x, 
							   				   rect.y);
							break;
		
						case UDP:
							event.gc.drawImage(THREE_STAR_QUALITY_IMAGE, 
											   rect.x + textSize.x, 
											   rect.y);
							break;
						
						default:
							break;
					}
				}
			}
		}
		});
	}

	@Override
	protected void addCellSelectionListener() {
		// This listener and the mouseDown handler added in addTableMouseListeners both get each
		// press on the table.
		table.addListener(SWT.MouseDown, new SubscriptionCellSelectionListener(this));
		table.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event arg0) {
				parentRefreshable.refreshButtons(); //keep the button states in step with the selection
			}
		});
	}
	
	@Override
	protected void addTableMouseListeners() {
		table.addMouseMoveListener(new MouseMoveListener(){

			@Override
			public void mouseMove(MouseEvent e) {
				Point point = new Point(e.x, e.y);
				
				// System cursors belong to the display and are reused on every move without being
				// created or disposed here.
				Cursor arrowCursor = table.getDisplay().getSystemCursor(SWT.CURSOR_ARROW);
    			Cursor handCursor = table.getDisplay().getSystemCursor(SWT.CURSOR_HAND); 
    			TableItem item = table.getItem(point);
    			if (item!=null){
	            	Integer index = table.indexOf(item);
	            	Rectangle cellBounds = item.getTextBounds(SUBSCRIPTION_STATUS_INDEX);
	
	                // Only the text area of the status cell acts like a link; the hand marks the
	                // statuses that mouseDown acts on, and any point outside it reverts to the
	                // arrow.
	                if (cellBounds.contains(point)) {
					    switch( subscriptions.get(index).getProviderStatus()) {
						    case SUSPEND_CERT:
						    case SUSPEND_PASSWORD:
						    case CATEGORY_NOT_AVAILABLE:
						    case CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD:
						    case CATEGORY_NOT_AVAILABLE_FOR_UPLOAD:
							    table.setCursor(handCursor);
								break;
						    case GOOD:
						    case CONNECTION_PROBLEM:
						    case LICENSE_PROBLEM:
					    	case PENDING_PASSWORD_RESOLUTION:
					    	case PENDING_CERT_RESOLUTION:
								table.setCursor(arrowCursor);
								break;
					    	// Statuses not listed leave the cursor as it was.
					    	default:
					    		break;
					    }
			    	} else {
			    		table.setCursor(arrowCursor);
			    	}
    			} else {
    				table.setCursor(arrowCursor);
    			}
			}
		});
		
		table.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				TableItem item = table.getItem(new Point(e.x, e.y));
				if(item != null){
					// Item data is the Long id set during the SetData fill; the dialog gets the
					// controller's copy of the subscription, not the list element.
					Long subscriptionId = (Long)item.getData();
					EditSubscriptionDialog.getInstance(mainController.getSubscription(subscriptionId));
				}			
			}

			@Override
			public void mouseDown(MouseEvent e) {
				Point p = new Point(e.x, e.y);
                TableItem item = table.getItem(p);
                if (item != null) {
                	Rectangle cellBounds = item.getTextBounds(SUBSCRIPTION_STATUS_INDEX);
                	Long subscriptionId = (Long)item.getData();
                	if (subscriptionId != null) {
                		// The status is read from the controller's copy, not from the list backing
                		// the row.
                		Subscription dbSubscription = mainController.getSubscription(subscriptionId);
	                	if (cellBounds.contains(p) ) {
	                		// Each click action depends on the status: password suspension opens
	                		// the editor, the three category statuses select index 0 of the main
	                		// dialog, certificate suspension asks for confirmation, and every
	                		// other status does nothing.
	                		if ( dbSubscription.getProviderStatus() == SubscriptionStatusType.SUSPEND_PASSWORD ) {
	                			EditSubscriptionDialog.getInstance(mainController.getSubscription(subscriptionId));
	                		} else if((dbSubscription.getProviderStatus() == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE) ||
	                				  (dbSubscription.getProviderStatus() == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_DOWNLOAD) ||
	                				  (dbSubscription.getProviderStatus() == SubscriptionStatusType.CATEGORY_NOT_AVAILABLE_FOR_UPLOAD) ) {
                				ThickClient.mainDialog.setSelection(0);                				
	                		} else if ( dbSubscription.getProviderStatus() == SubscriptionStatusType.SUSPEND_CERT ) {
	                			// Prompt user whether or not to accept the certificate and connect
								ConfirmationDialog confirmAcceptCertificateMessageBox = new ConfirmationDialog(ThickClient.mainDialog.getShell(),
										Messages.getString("SubscriptionsPanel.autoUpdateCertificate.message"), 
										Messages.getString("SubscriptionsPanel.autoUpdateCertificate.title"), 
										null);
	
								// The callback holds the dialog so it can read the user's answer
								// when open runs it.
								confirmAcceptCertificateMessageBox.open(new AcceptCertificateOnConnectCallback(confirmAcceptCertificateMessageBox, subscriptionId.longValue()));
	                		}
	                	}
                	}
                }
            }

			@Override
			public void mouseUp(MouseEvent e) {
			}
			
		});
	}	
	    
    /**
     * Confirmation callback: starts certificate resolution for the stored subscription id only
     * when the dialog's response is SWT.YES; any other answer changes nothing.
     */
    protected class AcceptCertificateOnConnectCallback implements Runnable {
    	private ConfirmationDialog confirmationDialog;
    	private long subscriptionId;
    	
    	public AcceptCertificateOnConnectCallback(ConfirmationDialog confirmDeleteMessageBox, long subscriptionId) {
    		this.confirmationDialog = confirmDeleteMessageBox;
    		this.subscriptionId = subscriptionId;
    	}
    	
    	
		@Override
		public void run() {
			if (confirmationDialog.getResponse() == SWT.YES) {
				mainController.initiateCertResolution(subscriptionId);
			}
		}
    }

	public void focusSubscriptionsTable() {
		table.setFocus();
	}

	@Override
	protected String[] getTitles() {
		return titles;
	}

	@Override
	protected int[] getDefaultColumnWidths() {
		return defaultColumnWidths;
	}

	@Override
	public List<Subscription> getObjects() {
		return subscriptions;
	}

	@Override
	protected TableColumn getDefaultSortColumn() {
		// Column 1, sorted by category name in the comparator, is the initial sort key.
		return table.getColumns()[1];
	}
	
	@Override
	protected List<Subscription> getObjectsFromDb() {
		return mainController.getAllSubscriptions();
	}
	
	@Override
	protected Comparator<Subscription> getComparator(int index, int direction) {
		// A new comparator for each call, carrying the given column index and SWT direction.
		return new SubscriptionsSortComparator(index, direction);
	}

	@Override
	public void setObjects(List<Subscription> subscriptions) {
		// Replaces the list reference without copying; later SetData calls index into the new
		// list, so its size must match the table's item count.
		this.subscriptions = subscriptions;		
	}	
}
