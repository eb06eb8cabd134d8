/*
 * Shows transfer records in an SWT table and keeps each row's icon, text and progress bar in step
 * with its Transfer. Rows are filled on demand: the SetData listener takes the Transfer at the
 * row's index in the transfers list and writes its column texts and status image. It also stores
 * two per-item data values, the percent complete and whether the bar is hidden, and the PaintItem
 * listener reads them back to draw a gradient bar in the progress column. init resets transfers
 * left active, retrying or queued to pending and clears delivery ids through the transfer service.
 * Mouse listeners open a finished download's folder on double-click and show a status tooltip over
 * the icon, while the pretty* helpers turn byte counts, rates and seconds into localized strings.
 */
package com.talveno.mobilize.jte.tabs.transfers;

import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.table.AbstractTable;
import com.talveno.mobilize.jte.tabs.common.SigFileSystemPathLauncher;
import com.talveno.mobilize.jte.tabs.transfers.listeners.DeleteKeyTransferListener;
import com.talveno.mobilize.jte.tabs.transfers.listeners.TransferCellSelectionListener;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Formatter;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Column positions are shared by titles, defaultColumnWidths, TRANSFER_PROGRESS_COLUMN_INDEX and
 * the setText array in updateTransferTableItem: 0 status icon, 1 package, 2 channel, 3
 * subscription, 4 active filename, 5 progress, 6 size, 7 time remaining, 8 speed.
 */
public class TransfersTable extends AbstractTable<Transfer>
{
	private static Logger logger = Logger.getLogger(TransfersTable.class);

	/**
	 * Row i of the table is drawn from element i of this list, so the SetData and mouse-move
	 * handlers depend on its order matching the rows; it stays null until setObjects is called.
	 */
	protected List<Transfer> transfers = null;
	protected String[] titles = { "", Messages.getString("TransfersPanel.package"), Messages.getString("TransfersPanel.channel"), Messages.getString("TransfersPanel.subscription"), Messages.getString("TransfersPanel.activeFilename"), Messages.getString("TransfersPanel.progress"), Messages.getString("TransfersPanel.size"), Messages.getString("TransfersPanel.timeRemaining"), Messages.getString("TransfersPanel.speed") };
	/**
	 * Pixel widths, one for each entry in titles and in the same order; column 5 is the widest
	 * because it holds the drawn bar or the status text.
	 */
	protected int[] defaultColumnWidths = { 28, 135, 135, 135, 135, 290, 82, 110, 100 };

	/**
	 * Must stay equal to the position of the progress title and of progressBarText in the row text
	 * array, or the bar is painted into another column.
	 */
	private static final int TRANSFER_PROGRESS_COLUMN_INDEX = 5;

	/**
	 * These static images are created once, when the class loads, and every instance shares them;
	 * the dispose listener registered in init releases them.
	 */
	private static final Image ACTIVEDOWNLOAD_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.activeDownloadImageName")));
	private static final Image ACTIVEUPLOAD_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.activeUploadImageName")));
	private static final Image ACTIVE_DELIVERY_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.activeDeliveryImageName")));
	private static final Image COMPLETE_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.completeImageName")));
	private static final Image DOWNLOADQUEUED_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.downloadQueuedImageName")));
	private static final Image UPLOADQUEUED_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.uploadQueuedImageName")));
	private static final Image ERROR_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.errorImageName")));
	private static final Image PAUSED_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.stoppedImageName")));
	private static final Image RETRYING_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.retryingImageName")));
	private static final Image CANCELLED_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.cancelledImageName")));
	private static final Image UNKNOWN_IMAGE = new Image(Display.getCurrent(), ImageDataInitializer.load(Messages.getString("TransferPanel.status.unknownImageName")));

	public TransfersTable(Composite parentComposite, TransfersPanel transferPanel)
	{
		super(parentComposite, transferPanel, transferPanel.getParent());
	}

	@Override
	public void init()
	{
		// The table and its columns are not created in this class, so the superclass setup has to
		// run before column 4 and its sort listener are touched.
		super.init();

		// Don't allow sorting of active filename
		table.getColumn(4).removeListener(SWT.Selection, getTableSortListener());
		// The Delete key is handled by a separate listener that is given this table.
		table.addKeyListener(new DeleteKeyTransferListener(this));

		// When table is disposed, also dispose any images we have referenced
		table.addDisposeListener(new DisposeListener()
			{
				public void widgetDisposed(DisposeEvent e)
				{
					ACTIVEDOWNLOAD_IMAGE.dispose();
					ACTIVEUPLOAD_IMAGE.dispose();
					ACTIVE_DELIVERY_IMAGE.dispose();
					COMPLETE_IMAGE.dispose();
					DOWNLOADQUEUED_IMAGE.dispose();
					UPLOADQUEUED_IMAGE.dispose();
					ERROR_IMAGE.dispose();
					PAUSED_IMAGE.dispose();
					RETRYING_IMAGE.dispose();
					CANCELLED_IMAGE.dispose();
					UNKNOWN_IMAGE.dispose();
				}
			});

		// Transfers that were previously active, retrying or queued
		// are moved back to pending and the delivery Ids cleared
		transferService.updateTrasfersStatusByStatusList(Arrays.asList(Transfer.StatusType.ACTIVE, Transfer.StatusType.RETRYING,
				Transfer.StatusType.QUEUED), Transfer.StatusType.PENDING);
		transferService.resetDeliveryIds();
	}

	@Override
	protected void addSetDataListener()
	{
		// On table set data, populate the next row
		table.addListener(SWT.SetData, new Listener()
			{
				public void handleEvent(Event event)
				{
					// The row index is the only link between the SWT item and the list; rows past
					// the end of the list are left unfilled rather than causing a lookup failure.
					TableItem item = (TableItem) event.item;
					int index = table.indexOf(item);
					if (index < transfers.size())
					{
						Transfer transfer = transfers.get(index);
						// The transfer id goes into the item's data, so handlers such as the
						// double-click can look the transfer up by id instead of by row position.
						repopulateTransferTableItemRecord(item, transfer);
					}
				}
			});

		// As each cell is rendered, draw the progress bar for each transfer downloading
		table.addListener(SWT.PaintItem, new Listener()
			{
				public void handleEvent(Event event)
				{
					final TableItem item = (TableItem) event.item;

					// Fill in the progress bar, if that's the column to be painted and it should be filled in
					if (event.index == TRANSFER_PROGRESS_COLUMN_INDEX)
					{
						// The hidden flag is true when the row shows status text instead of a bar;
						// items that were never populated read false and draw an empty 0% bar.
						if (!getTableItemProgressBarHidden(item))
						{
							int percentComplete = getTableItemPercentComplete(item);

							Color originalForeground = event.gc.getForeground();
							Color originalBackground = event.gc.getBackground();
							// A new Color is made for each painted cell and disposed at the end of
							// this handler, so none are left behind.
							Color customGrayColor = new Color(Display.getCurrent(), new RGB(0xa0, 0xa0, 0xa0));
							Rectangle originalClippingRectangle = event.gc.getClipping();

							// Determine the size of the cell holding the progress bar
							int cellWidth = item.getBounds(TRANSFER_PROGRESS_COLUMN_INDEX).width;
							int cellHeight = item.getBounds(TRANSFER_PROGRESS_COLUMN_INDEX).height;

							// The bar is 4 px narrower than the cell and half its height, and it
							// is centred: in a 290x20 cell the border is 286x10 at offset (2,5),
							// and at 50% the fill is (286-1)*50/100 = 142 px wide, 9 px high and 1
							// px inside the border.
							int scrollBarWidth = cellWidth - 4;
							int scrollBarHeight = cellHeight / 2;

							Rectangle borderRectangle = new Rectangle(event.x + (cellWidth - scrollBarWidth) / 2, event.y
									+ (cellHeight - scrollBarHeight) / 2, scrollBarWidth, scrollBarHeight);
							Rectangle fillRectangle = new Rectangle(event.x + (cellWidth - scrollBarWidth) / 2 + 1, event.y
									+ (cellHeight - scrollBarHeight) / 2 + 1, (scrollBarWidth - 1) * percentComplete / 100, scrollBarHeight - 1);

							// Display the border and fill in the percent completed
							event.gc.setForeground(customGrayColor);
							event.gc.drawRectangle(borderRectangle);

							event.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
							event.gc.setBackground(customGrayColor);
							// The gradient is drawn 2 px above the fill area and 4 px taller than
							// it, so clipping keeps it inside the bar; it runs vertically from
							// white (foreground) to gray (background).
							event.gc.setClipping(fillRectangle);
							event.gc.fillGradientRectangle(fillRectangle.x, fillRectangle.y - 2, fillRectangle.width, fillRectangle.height + 4, true);

							// Set event back to original
							event.gc.setForeground(originalForeground);
							event.gc.setBackground(originalBackground);

							customGrayColor.dispose();
							event.gc.setClipping(originalClippingRectangle);
						}
					}
				}
			});
	}

	public void focusTransfersTable()
	{
		// The main dialog is switched to the transfers panel first, so the focus lands on a table
		// that is visible.
		ThickClient.mainDialog.setSelection(ThickClient.mainDialog.getTransfersPanel());
		table.setFocus();
	}

	@Override
	protected String[] getTitles()
	{
		return titles;
	}

	@Override
	protected int[] getDefaultColumnWidths()
	{
		return defaultColumnWidths;
	}

	@Override
	public List<Transfer> getObjects()
	{
		return transfers;
	}

	@Override
	protected void addCellSelectionListener()
	{
		// Cell clicks go to TransferCellSelectionListener, and every selection change refreshes
		// the parent panel's buttons so they match the new selection.
		table.addListener(SWT.MouseDown, new TransferCellSelectionListener(this));
		table.addSelectionListener(new SelectionListener()
			{

				@Override
				public void widgetSelected(SelectionEvent e)
				{
					getParentRefreshable().refreshButtons();

				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e)
				{

				}
			});
	}

	@Override
	protected void addTableMouseListeners()
	{
		/*
		 * On double click, open the download folder of a downloaded transfer
		 */
		table.addMouseListener(new MouseAdapter()
			{

				public void mouseDoubleClick(MouseEvent e)
				{
					// getItem returns null when the click falls below the last row, and in that
					// case nothing happens.
					TableItem item = table.getItem(new Point(e.x, e.y));
					if (item != null)
					{
						// The item data is the Long id stored by
						// repopulateTransferTableItemRecord; the transfer is fetched again from
						// the service, so its current status and path are what get checked.
						Long transferId = (Long) item.getData();
						Transfer transfer = transferService.getTransfer(transferId);
						logger.debug("package name: " + transfer.getPackageName() + ", delivery Id: " + transfer.getDeliveryId() + ", download path: " + transfer.getDownloadPath() + ", isDownload:  "
								+ (transfer.isDownload() ? "yes" : "no"));
						if (transfer.isDownload())
						{
							// A folder is opened only for a download whose UI status is one of
							// TransfersPanel.goToFolderStates; a null download path becomes an
							// empty path before it reaches the launcher.
							for (Transfer.UiStatusType status : TransfersPanel.goToFolderStates)
							{
								if (transfer.toUiStatusType().equals(status))
								{
									String downloadPath = (transfer.getDownloadPath() != null) ? transfer.getDownloadPath() : "";

									File file = new File(downloadPath);
									Shell shell = ((Table) e.getSource()).getShell();
									SigFileSystemPathLauncher launcher = new SigFileSystemPathLauncher();
									launcher.launchFolderLocation(file, shell);
								}
							}
						}
					}
				}

			});

		// Show the status tooltip when hovering over the status icon
		table.addMouseMoveListener(new MouseMoveListener()
			{
				public void mouseMove(MouseEvent e)
				{
					// Runs on every pointer move; the tooltip is set only over a row's column-0
					// image and cleared elsewhere on that row, and it is left unchanged when the
					// pointer is below all rows.
					Point currentMouseLocation = new Point(e.x, e.y);
					TableItem item = table.getItem(currentMouseLocation);
					if (item != null)
					{
						Integer index = table.indexOf(item);

						Rectangle statusIconBounds = item.getImageBounds(0);
						if (statusIconBounds.contains(currentMouseLocation))
						{
							// Unlike the double-click, this reads the list by row index, so it
							// relies on the list matching the rows.
							Transfer transfer = transfers.get(index);
							String toolTip = transfer.toUiStatusType().getToolTip();
							String camelUploadOrDownloadText;
							if (transfer.isUpload())
							{
								camelUploadOrDownloadText = Messages.getString("ThickClient.Upload");
							}
							else
							{
								camelUploadOrDownloadText = Messages.getString("ThickClient.Download");
							}
							// The status tooltip is a format pattern, and its placeholder receives
							// the capitalised Upload or Download word.
							table.setToolTipText(String.format(toolTip, camelUploadOrDownloadText));
						}
						else
						{
							table.setToolTipText(null);
						}
					}
				}
			});
	}

	protected void repopulateTransferTableItemRecord(TableItem tableItem, Transfer transfer)
	{
		// The id is stored boxed as a Long, because the double-click handler casts the item data
		// back to Long.
		tableItem.setData(Long.valueOf(transfer.getId()));
		updateTransferTableItem(tableItem, transfer);
	}

	/**
	 * Builds the nine cell strings in column order and updates the per-item bar state that the
	 * PaintItem listener reads.
	 */
	protected void updateTransferTableItem(TableItem tableItem, Transfer transfer)
	{
		// Build up the strings to be displayed in the table

		String size = "";
		// The size column shows total bytes when they are known; otherwise it shows bytes saved,
		// but only for SUCCESSFUL or DELIVERING, and it is blank in every other case.
		if (transfer.getTotalBytes() > 0)
		{
			size = prettyBytes(transfer.getTotalBytes());
		}
		else if (transfer.getStatus().equals(Transfer.StatusType.SUCCESSFUL.toString())
				|| transfer.getStatus().equals(Transfer.StatusType.DELIVERING.toString()))
		{
			size = prettyBytes(transfer.getBytesSaved());
		}

		String transferTimeRemaining = "";
		// Time remaining is shown only while the rate is above zero and an estimate exists;
		// prettyTime reads the estimate as seconds.
		if (transfer.getTransferRate() > 0 && transfer.getEstimatedTransferTimeRemaining() != null)
			transferTimeRemaining = prettyTime(transfer.getEstimatedTransferTimeRemaining());

		String rate = "";
		// Speed is shown only while the transfer is ACTIVE; in every other status the column is
		// blank.
		if (transfer.getStatus().equals(Transfer.StatusType.ACTIVE.toString()))
			rate = prettyRates(transfer.getTransferRate());

		String progressBarText = computeProgressBarText(transfer);

		tableItem.setText(new String[] { "", transfer.getPackageName(), transfer.getCategoryName(), transfer.getSubscriptionName(), transfer.getActiveFilename(),
				progressBarText != null ? progressBarText : "", size, transferTimeRemaining, rate });
		tableItem.setImage(0, getStatusImage(transfer));

		// We can reach into the table, get the item on the data level, and store whatever we want in it so let's put in the percent complete
		setTableItemPercentComplete(tableItem, transfer.getPercentComplete());
		// Any status text hides the bar, so the two never appear together; ACTIVE, RETRYING and a
		// STOPPED transfer with an active filename return null text and therefore get the bar.
		setTableItemProgressBarHidden(tableItem, (progressBarText != null));
	}

	/**
	 * A null result means the progress column draws the bar, while a non-null result is the text
	 * shown in place of it.
	 */
	protected String computeProgressBarText(Transfer transfer)
	{
		String progressBarText = null;
		String uploadOrDownloadText;
		String camelUploadOrDownloadText;
		if (transfer.isUpload())
		{
			uploadOrDownloadText = Messages.getString("ThickClient.upload");
			camelUploadOrDownloadText = Messages.getString("ThickClient.Upload");
		}
		else
		{
			uploadOrDownloadText = Messages.getString("ThickClient.download");
			camelUploadOrDownloadText = Messages.getString("ThickClient.Download");
		}

		// The status string is upper-cased and parsed into the enum; a string that names no
		// constant makes valueOf throw IllegalArgumentException.
		switch (Transfer.StatusType.valueOf(transfer.getStatus().toUpperCase()))
		{
			case PENDING:
				progressBarText = Messages.getString("TransfersTable.ProgressBar.text.Pending");
				break;
			case DELIVERING:
				progressBarText = Messages.getString("TransfersTable.ProgressBar.text.Delivering");
				break;
			case QUEUED:
				progressBarText = Messages.getString("TransfersTable.ProgressBar.text.Queued");
				// A nonzero estimate is appended to the queued text (for example 125 gives
				// prettyTime with 2 minutes and 5 seconds); a null or zero estimate replaces the
				// text with the "starting" message.
				Long estimatedQueuedTimeRemaining = transfer.getEstimatedQueuedTimeRemaining();
				if (estimatedQueuedTimeRemaining != null && estimatedQueuedTimeRemaining != 0)
				{
					progressBarText += " " + prettyTime(estimatedQueuedTimeRemaining);
				}
				else
				{
					progressBarText = Messages.getString("TransfersTable.ProgressBar.text.Queued.Starting");
				}
				break;
			case CANCELLED:
				progressBarText = String.format(Messages.getString("TransfersTable.ProgressBar.text.Cancelled"), camelUploadOrDownloadText);
				break;
			case FAILURE:
				progressBarText = String.format(Messages.getString("TransfersTable.ProgressBar.text.Failed"), camelUploadOrDownloadText);
				break;
			case DELIVERY_FAILURE:
				progressBarText = Messages.getString("ThickClient.deliveryFailed");
				break;
			case SUCCESSFUL:
				// The date pattern comes from the messages; when completedOn is null, an empty
				// timestamp is put into the delivered or received text.
				SimpleDateFormat formatter = new SimpleDateFormat(Messages.getString("ThickClient.lastDownloadTimeFormat"));
				String completionTimestamp = "";
				if (transfer.getCompletedOn() != null)
					completionTimestamp = formatter.format(transfer.getCompletedOn());

				if (transfer.isUpload())
					progressBarText = String.format(Messages.getString("TransfersTable.ProgressBar.text.Delivered"), completionTimestamp);
				else
					progressBarText = String.format(Messages.getString("TransfersTable.ProgressBar.text.Received"), completionTimestamp);
				break;
			case STOPPED:
				// A stopped transfer gets text only when it has no active filename; otherwise the
				// result stays null and the bar shows its percent.
				if (transfer.getActiveFilename() == null)
					progressBarText = String.format(Messages.getString("TransfersTable.ProgressBar.text.Paused.recovered"), uploadOrDownloadText);
				break;
			case EXISTINGDIRECTORY:
				progressBarText = Messages.getString("TransfersTable.ProgressBar.text.existing.directory");
				break;
			case EXISTINGFILE:
				progressBarText = Messages.getString("TransfersTable.ProgressBar.text.existing.file");
				break;
			default:
				break;
		}
		return progressBarText;
	}

	protected int getTableItemPercentComplete(TableItem tableItem)
	{
		// A missing value counts as 0%, so an item painted before it is populated shows an empty
		// bar.
		Integer complete = (Integer) tableItem.getData("transferPercentComplete");
		if (complete == null)
		{
			complete = 0;
		}
		return complete;
	}

	protected void setTableItemPercentComplete(TableItem tableItem, int percentComplete)
	{
		tableItem.setData("transferPercentComplete", percentComplete);
	}

	protected Image getStatusImage(Transfer transfer)
	{
		Image statusImage = null;
		// Several states share icons: PENDING and QUEUED use the download-queued icon,
		// EXISTINGDIRECTORY and EXISTINGFILE use the cancelled icon, and any unlisted UI status
		// falls to UNKNOWN_IMAGE.
		switch (transfer.toUiStatusType())
		{
			case ACTIVE:
			case ACTIVE_DOWNLOADING:
				statusImage = ACTIVEDOWNLOAD_IMAGE;
				break;
			case ACTIVE_UPLOADING:
				statusImage = ACTIVEUPLOAD_IMAGE;
				break;
			case PENDING:
			case QUEUED:
			case QUEUED_DOWNLOADING:
				statusImage = DOWNLOADQUEUED_IMAGE;
				break;
			case PENDING_UPLOAD:
				statusImage = UPLOADQUEUED_IMAGE;
				break;
			case QUEUED_UPLOADING:
				statusImage = UPLOADQUEUED_IMAGE;
				break;
			case STOPPED:
				statusImage = PAUSED_IMAGE;
				break;
			case CANCELLED:
			case EXISTINGDIRECTORY:
			case EXISTINGFILE:
				statusImage = CANCELLED_IMAGE;
				break;
			case DOWNLOAD_SUCCESSFUL:
				statusImage = COMPLETE_IMAGE;
				break;
			case DELIVERING:
				statusImage = ACTIVE_DELIVERY_IMAGE;
				break;
			case DELIVERED:
				statusImage = COMPLETE_IMAGE;
				break;
			case FAILURE:
			case DELIVERY_FAILURE:
				statusImage = ERROR_IMAGE;
				break;
			case RETRYING:
				statusImage = RETRYING_IMAGE;
				break;
			default:
				statusImage = UNKNOWN_IMAGE;
				break;
		}
		return statusImage;
	}

	/**
	 * The loop divides by 1024 while the amount is strictly above 1024, and the units array covers
	 * scales 0 to 4; 1536 gives 1.5 at scale 1, while exactly 1024 stays 1024 at scale 0 and uses
	 * the no-scale pattern.
	 */
	public String prettyBytes(long bytes)
	{
		int scale = 0;
		String[] measure = { Messages.getString("TransfersTable.byte"), Messages.getString("TransfersTable.kiloByte"), Messages.getString("TransfersTable.megaByte"),
				Messages.getString("TransfersTable.gigaByte"), Messages.getString("TransfersTable.teraByte") };
		float amt = bytes;
		while (amt > 1024)
		{
			scale++;
			amt /= 1024;
		}

		StringBuilder sb = new StringBuilder();
		Formatter f = new Formatter(sb);
		if (scale == 0)
		{
			return f.format(Messages.getString("TransfersTable.prettyBytes.noscale"), amt, measure[scale]).toString();
		}
		return f.format(Messages.getString("TransfersTable.prettyBytes.scale"), amt, measure[scale]).toString();
	}

	/**
	 * Same scaling as prettyBytes, applied to a per-second rate and paired with its own rate units
	 * and patterns.
	 */
	public String prettyRates(long bytes)
	{
		int scale = 0;
		String[] measure = { Messages.getString("TransfersTable.bytesPerSecond"), Messages.getString("TransfersTable.kiloBytesPerSecond"),
				Messages.getString("TransfersTable.megaBytesPerSecond"), Messages.getString("TransfersTable.gigaBytesPerSecond"),
				Messages.getString("TransfersTable.teraBytesPerSecond") };
		float amt = bytes;
		while (amt > 1024)
		{
			scale++;
			amt /= 1024;
		}

		StringBuilder sb = new StringBuilder();
		Formatter f = new Formatter(sb);
		if (scale == 0)
		{
			return f.format(Messages.getString("TransfersTable.prettyRates.noScale"), amt, measure[scale]).toString();
		}
		return f.format(Messages.getString("TransfersTable.prettyRates.scale"), amt, measure[scale]).toString();
	}

	/**
	 * Only the two largest units are shown: 90061 splits into 1 day, 1 hour, 1 minute and 1 second
	 * and uses the day.hour pattern with (1,1); zero or negative input makes every part zero or
	 * less and returns an empty string.
	 */
	public String prettyTime(long timeInSeconds)
	{
		long seconds = timeInSeconds % 60;
		long minutes = (timeInSeconds % 3600) / 60;
		long hours = (timeInSeconds % 86400) / 3600;
		long days = timeInSeconds / 86400;

		StringBuilder sb = new StringBuilder();
		Formatter f = new Formatter(sb);
		if (days == 1)
		{
			if (hours == 1)
				return f.format(Messages.getString("TransfersTable.prettyTime.day.hour"), days, hours).toString();
			else if (hours >= 0)
				return f.format(Messages.getString("TransfersTable.prettyTime.day.hours"), days, hours).toString();
		}
		else if (days > 1)
		{
			if (hours == 1)
				return f.format(Messages.getString("TransfersTable.prettyTime.days.hour"), days, hours).toString();
			else if (hours >= 0)
				return f.format(Messages.getString("TransfersTable.prettyTime.days.hours"), days, hours).toString();
		}
		else if (hours == 1)
		{
			if (minutes == 1)
				return f.format(Messages.getString("TransfersTable.prettyTime.hour.minute"), hours, minutes).toString();
			else if (minutes >= 0)
				return f.format(Messages.getString("TransfersTable.prettyTime.hour.minutes"), hours, minutes).toString();
		}
		else if (hours > 1)
		{
			if (minutes == 1)
				return f.format(Messages.getString("TransfersTable.prettyTime.hours.minute"), hours, minutes).toString();
			else if (minutes >= 0)
				return f.format(Messages.getString("TransfersTable.prettyTime.hours.minutes"), hours, minutes).toString();
		}
		else if (minutes == 1)
		{
			if (seconds == 1)
				return f.format(Messages.getString("TransfersTable.prettyTime.minute.second"), minutes, seconds).toString();
			else if (seconds >= 0)
				return f.format(Messages.getString("TransfersTable.prettyTime.minute.seconds"), minutes, seconds).toString();
		}
		else if (minutes > 1)
		{
			if (seconds == 1)
				return f.format(Messages.getString("TransfersTable.prettyTime.minutes.second"), minutes, seconds).toString();
			else if (seconds >= 0)
				return f.format(Messages.getString("TransfersTable.prettyTime.minutes.seconds"), minutes, seconds).toString();
		}
		else if (seconds > 0)
			return Messages.getString("TransfersTable.prettyTime.seconds");

		return "";
	}

	protected void setTableItemProgressBarHidden(TableItem tableItem, Boolean hidden)
	{
		tableItem.setData("transferProgressBarHidden", hidden);
	}

	/**
	 * A missing value reads as false, so the bar is drawn by default.
	 */
	protected Boolean getTableItemProgressBarHidden(TableItem tableItem)
	{
		Boolean hidden = (Boolean) tableItem.getData("transferProgressBarHidden");
		if (hidden == null)
		{
			hidden = false;
		}
		return hidden;
	}

	@Override
	protected TableColumn getDefaultSortColumn()
	{
		// The default sort uses column 0, the status icon column; how it orders rows is up to
		// TransfersSortComparator.
		return table.getColumns()[0];
	}

	@Override
	protected List<Transfer> getObjectsFromDb()
	{
		// A setting of 0 loads every transfer, and any other value loads only the visible
		// transfers.
		Integer doNotShowTransfersOlderThan = configurationService.getDoNotShowTransfersOlderThan();
		if (doNotShowTransfersOlderThan == 0)
		{
			return transferService.getAllTransfers();
		}
		else
		{
			return transferService.getAllVisibleTransfers();
		}
	}

	@Override
	protected Comparator<Transfer> getComparator(int index, int direction)
	{
		return new TransfersSortComparator(index, direction);
	}

	@Override
	public void setObjects(List<Transfer> transfers)
	{
		// Only the reference is stored; later SetData events and mouse handlers read rows from
		// this list by index.
		this.transfers = transfers;
	}

}
