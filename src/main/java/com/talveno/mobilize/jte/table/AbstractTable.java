package com.talveno.mobilize.jte.table;

import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.model.Persisted;
import com.talveno.mobilize.jte.service.ConfigurationService;
import com.talveno.mobilize.jte.service.TransferService;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.utils.DaemonThreadFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Abstract parent for tabs that are based on a table (Subscriptions, Transfers,etc...).  Contains common logic and setup code applicable to all tables.
 *
 */
public abstract class AbstractTable<T extends Persisted> {

    private static Logger logger = Logger.getLogger(AbstractTable.class);

    protected Table table = null;
    protected TableColumn currentColumn;
    protected Refreshable parentRefreshable = null;
    protected Control parentControl = null;
    protected Composite composite = null;
    protected Listener tableSortListener = null;        
    
    // For buffering DB reloads for when we get a storm of updates from the service 
    protected final static int BUFFERED_RELOAD_DELAY_SECONDS = 1;
    protected ScheduledExecutorService reloadObjectsScheduler = Executors.newScheduledThreadPool(1, new DaemonThreadFactory(true));
    protected ScheduledFuture<?> reloadObjectsFuture = null;
    protected int reloadObjectsTaskCount = 0;

    protected TransferService transferService = ServiceFactoryImpl.getInstance().getTransferService();
    protected ConfigurationService configurationService = ServiceFactoryImpl.getInstance().getConfigurationService();
      
    public AbstractTable(Composite composite, Refreshable parentRefreshable, Control parentControl) {
        this.parentRefreshable = parentRefreshable;
        this.parentControl = parentControl;
        this.composite = composite;
        // This overridable method is called from the constructor, before subclass fields are
        // initialised, so an override must not rely on them.
        setTableSortListener(createTableSortListener());
    }
    
    public void init() {
        Composite tableComposite = new Composite(this.composite, SWT.NONE);
        tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tableComposite.setLayout(new FillLayout());    

        // Create the table
        table = new Table(tableComposite, SWT.FULL_SELECTION | SWT.MULTI | SWT.VIRTUAL);
        table.setLinesVisible (true);
        table.setHeaderVisible (true);
        table.setSortDirection(SWT.UP);

        // Set up the columns
        for (int i=0; i<getTitles().length; i++) {
            TableColumn column = new TableColumn (table, SWT.NONE);
            column.setText(getTitles()[i]);
            column.addListener(SWT.Selection, getTableSortListener());
            column.setWidth(getDefaultColumnWidths()[i]);
        }

        // Dirty hack to prevent user from resizing first column (selection column)
        this.table.getColumn(0).setResizable(false);
        
        // Set the inital sort column and order
        table.setSortColumn(getDefaultSortColumn());
        table.setSortDirection(SWT.UP);

        // A virtual data set cannot have its content or label provider specified so we must register a listener to generate values on-the-fly for rendering
        addSetDataListener();
        
        // Load our data from the DB
        reloadObjectsFromDbBuffered();    
        
        // Add a listener to track when the selection changes
        addCellSelectionListener();

        addTableMouseListeners();
        
        // Resize all of the columns to fit the maximum text width
        table.pack();
   
        // Add a listener to the CTabFolder control associated with this table to make sure that when we switch tabs we always have updated data
        ((CTabFolder)parentControl).addListener(SWT.Selection, new Listener() {          
            // parentControl must be a CTabFolder. The reload fires only when the selected tab is
            // the same object as parentRefreshable.
            public void handleEvent(Event event) {
                if (((CTabFolder)parentControl).getSelection() == parentRefreshable) {
                    reloadObjectsFromDbBuffered(); 
                }
            }
        });
    
    }
    
    protected Listener createTableSortListener() {
        Listener sortListener = new Listener() {
            public void handleEvent(Event e) {
                TableColumn sortColumn = table.getSortColumn();
                TableColumn currentColumn = (TableColumn) e.widget;
                int dir = table.getSortDirection();
                // Clicking the current sort column flips the direction. Clicking any other column
                // makes it the sort column and starts ascending.
                if (sortColumn == currentColumn) {
                    dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
                } else {
                    sortColumn = currentColumn;
                    table.setSortColumn(sortColumn);
                    dir = SWT.UP;
                }
                performSort(sortColumn, dir, true);
            }
        };
        return sortListener;
    }             
        
    /**
     * A utility method for selecting records corresponding to object IDs in the current data set
     * @param objectIds IDs of the objects to select
     */
    public void selectRecordsByObjectIds(long[] objectIds) {
        
        // De-select all items
        table.deselectAll();
        
        // Select every row whose object ID is in the given list
        int index = 0;
        // The index always equals i. Each row is checked against every ID, so the cost is rows
        // times IDs. IDs with no matching row are ignored.
        for (int i=0; i<getObjects().size(); i++) {
            long id = getObjects().get(i).getId();
            for (int j=0; j<objectIds.length; j++) {
                if (id == objectIds[j]) {
                    table.select(index);
                    break;
                }
            }            
            index++;
        }
        // The parent's toolbar buttons depend on the selection, so they are refreshed after every
        // reselect.
        parentRefreshable.refreshButtons();
    }
    
    /**
     * This assumes row i of the table shows getObjects().get(i). Any sort or reload must keep the
     * two in the same order.
     */
    public long[] getSelectedObjectIds() {
        int[] selectedIndices = table.getSelectionIndices();
        long[] selectedObjectIds = new long[selectedIndices.length];
        for (int i=0; i<selectedIndices.length; i++) {
            selectedObjectIds[i] = getObjects().get(selectedIndices[i]).getId();
        }
        return selectedObjectIds;
    }
    
    public Table getTable() {
        return table;
    }
    
    protected void performSort(TableColumn sortColumn, int direction, boolean updateSelection) {
        
        // Get the IDs of the objects which are currently selected before we re-sort
        long[] selectedObjectIds = null;        
        if (updateSelection) {
            selectedObjectIds = getSelectedObjectIds();
        }
        
        // The comparator receives the column's position, for example 2 for the third column. A
        // null or foreign column gives -1.
        int index = new ArrayList<TableColumn>(Arrays.asList(table.getColumns())).indexOf(sortColumn);
        Collections.sort(getObjects(), getComparator(index, direction));
        
        table.setSortDirection(direction);
        // clearAll makes the virtual table request every row again through its SetData listener,
        // which then reads the newly sorted list.
        table.clearAll();

        // Restore the selection state if the caller requested it
        if (updateSelection) {
            selectRecordsByObjectIds(selectedObjectIds);
        }
    }
    
    /**
     * The selected IDs are captured before setObjects, because after that the row indices point
     * into the new list. The item count is set before sorting so that the virtual table has one
     * row per object.
     */
    public void reloadObjectsFromDb() {
                
        // Get the IDs of the objects which are currently selected before refreshing the data
        long[] selectedObjectIdsBeforeReload = getSelectedObjectIds();
        setObjects(getObjectsFromDb());
        table.setItemCount(getObjects().size());
        
        // Re-sort and update the selection state
        performSort(table.getSortColumn(), table.getSortDirection(), false);
        selectRecordsByObjectIds(selectedObjectIdsBeforeReload);
    }

    /**
     * At most two reloads are ever outstanding: one pending in the scheduler and one more counted
     * task. Extra requests during an update storm are dropped rather than queued.
     */
    public void reloadObjectsFromDbBuffered() {
        synchronized (reloadObjectsScheduler) {

            // If we already have a job pending for the future, just drop this request
            if (reloadObjectsFuture!=null && reloadObjectsFuture.getDelay(TimeUnit.MILLISECONDS)>0) {
                logger.debug("reload task currently scheduled, dropping reload request");
            } else {
                // Buffer at most one additional delayed task which will execute after current task completes
                if (reloadObjectsTaskCount>1) {
                    logger.debug("another delayed task already queued, dropping reload request");
                } else {
                    reloadObjectsTaskCount++;
                    
                    // If we are running in testing mode, then don't do a delayed reload
                    if (ThickClient.isTestMode()) {
                        Display.getDefault().syncExec(new Runnable() {
                            @Override
                            public void run() {
                                reloadObjectsFromDb();
                                reloadObjectsTaskCount--;        
                            }
                        });
                        
                    } else {
                        // Otherwise all good, schedule the next task for now + delay seconds
                        reloadObjectsFuture = reloadObjectsScheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                // Run the task on the main SWT thread
                                try {
                                        // reloadObjectsFromDb touches the table, so it must run on
                                        // the SWT UI thread and not on the scheduler thread.
                                        Display.getDefault().asyncExec(new Runnable() {
                                        @Override
                                        public void run() {
                                            reloadObjectsFromDb();
                                            synchronized (reloadObjectsScheduler) {
                                                reloadObjectsTaskCount--;
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    logger.error("Unexpected exception: ", e);
                                }
                            }
                        }, BUFFERED_RELOAD_DELAY_SECONDS, TimeUnit.SECONDS);                    
                    }
                }
            }
        }
    }
    
    protected abstract Comparator<T> getComparator(int index, int direction);
    protected abstract List<T> getObjectsFromDb();
    protected abstract void addSetDataListener();
    protected abstract void addCellSelectionListener();
    protected abstract void addTableMouseListeners();
    protected abstract String[] getTitles();
    protected abstract int[] getDefaultColumnWidths();   
    public abstract List<T> getObjects();
    public abstract void setObjects(List<T> objects);
    protected abstract TableColumn getDefaultSortColumn();
    public Control getParentControl() {
        return this.parentControl;
    }
    public Refreshable getParentRefreshable() {
        return this.parentRefreshable;
    }
    public Listener getTableSortListener() {
        return tableSortListener;
    }
    public void setTableSortListener(Listener sortListener) {
        this.tableSortListener = sortListener;
    }
        
}
