package com.talveno.mobilize.jte.service.impl;

import com.talveno.interactivetransfer.engine.TransferEngine;
import com.talveno.interactivetransfer.engine.exceptions.LogfileConfigurationException;
import com.talveno.mobilize.jte.dao.TransferDao;
import com.talveno.mobilize.jte.exception.ObjectNotFoundException;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.model.Transfer;
import com.talveno.mobilize.jte.model.Transfer.StatusType;
import com.talveno.mobilize.jte.model.TransferProgressCache;
import com.talveno.mobilize.jte.service.ConfigurationService;
import com.talveno.mobilize.jte.service.HttpsService;
import com.talveno.mobilize.jte.service.PackageCreationRuleService;
import com.talveno.mobilize.jte.service.PackageDefinition;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.TransferService;
import com.talveno.mobilize.jte.service.listener.DesktopClientTransferListener;
import com.talveno.mobilize.jte.service.listener.DownloadTransferListener;
import com.talveno.mobilize.jte.service.listener.TransferServiceListener;
import com.talveno.mobilize.jte.service.listener.UploadTransferListener;
import com.talveno.mobilize.jte.service.listener.adapter.SubscriptionServiceListenerAdapter;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;

/**
 * Implements TransferService and extends a subscription-service listener adapter, so one instance
 * both serves transfer requests and receives the property callbacks overridden below.
 */
public class TransferServiceImpl extends SubscriptionServiceListenerAdapter implements TransferService {
	
	protected final static Logger logger = Logger.getLogger(TransferServiceImpl.class);
	
    protected TransferDao transferDao;
    /**
     * Holds one engine for each transfer that has been started. Its size counts as used slots in
     * getNumberOfAvailableActiveTransferSlots. Entries are added only by the property success
     * handlers and removed only by removeTransferEngine.
     */
    protected Map<Long,TransferEngine> engines = new HashMap<Long,TransferEngine>();
    /**
     * Holds the last non-zero progress values for each transfer. The entry is kept after a STOPPED
     * outcome, so a stopped transfer still shows how far it got. updateTransientTranferFields
     * falls back to it when there is no engine or the engine reports zero.
     */
    protected Map<Long,TransferProgressCache> transferProgressCacheMap = new HashMap<Long,TransferProgressCache>();
    /**
     * Receives every change, progress, deletion and delivery event. addListener keeps it free of
     * duplicates.
     */
    protected List<TransferServiceListener> listeners = new ArrayList<TransferServiceListener>();
    /**
     * Holds the engine listener registered with each engine. It is stored beside the engine so
     * that stop and delete can flag it as user-stopped, and so removeTransferEngine can detach it.
     */
    protected Map<Long,DesktopClientTransferListener> cteTransferListeners = new HashMap<Long,DesktopClientTransferListener>();
    protected static final int MAXIMUM_TRANSFER_DELIVERY_DRAFT_RETRY_COUNTER = 3;
    /**
     * Maps a transfer id to the DRAFT polls it has left. Trace: the first DRAFT stores 3 and
     * lowers it to 2, the second lowers it to 1, the third to 0, and the fourth removes the entry
     * and throws. So three DRAFT answers report DELIVERING and the fourth counts as a failure.
     */
    protected Map<Long,Integer> transferDeliveryDraftStatusRetryCounterMap = new HashMap<Long,Integer>();
    
    protected ConfigurationService configurationService = null;
	protected SubscriptionService subscriptionService = null;
	protected PackageCreationRuleService packageCreationRuleService = null;
	protected HttpsService httpsService = null;
	/**
	 * Counts transfers already marked ACTIVE whose engine does not exist yet. Both start methods
	 * raise it, and the property handlers lower it. Subtracting it from capacity makes a transfer
	 * that is waiting for its configuration reserve a slot. Uploads are counted here as well as
	 * downloads.
	 */
	private AtomicInteger numberOfStartingDownloadTransfers = new AtomicInteger(0);


	/**
	 * Registration is idempotent: a listener that is already equal to a registered one is not
	 * added twice.
	 */
	@Override
	public void addListener(TransferServiceListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removing a listener that was never registered changes nothing.
	 */
	@Override
	public void removeListener(TransferServiceListener listener) {
		listeners.remove(listener);		
	}
	
    /**
     * Saves under the class-wide lock so the save cannot interleave with deletes or starts.
     * Listeners are notified after the lock is released, and they receive the instance returned by
     * the DAO, which also becomes the return value.
     */
    @Override
	public Transfer saveTransfer(Transfer transfer) throws ObjectNotFoundException {
		synchronized (Transfer.class) {
    		transfer = transferDao.save(transfer);
		}
    	for (TransferServiceListener listener : listeners) {
    		listener.handleTransferChanged(transfer);
    	}
		return transfer;
	}

	/**
	 * Returns every stored transfer, with its live progress, rate and file name filled in from the
	 * engines and progress cache.
	 */
	@Override
	public List<Transfer> getAllTransfers() {
		List<Transfer> transfers = transferDao.getAll();
		
		for (Transfer transfer : transfers) {
			updateTransientTranferFields(transfer);
		}
		
		return transfers;
	}
	
	/**
	 * Passes the configured age limit to the DAO as a filter, then fills in live progress the same
	 * way getAllTransfers does.
	 */
	@Override
	public List<Transfer> getAllVisibleTransfers() {
	    Integer doNotShowTransfersOlderThan = configurationService.getDoNotShowTransfersOlderThan();
	
		List<Transfer> transfers = transferDao.getAllVisible(doNotShowTransfersOlderThan);
		
		for (Transfer transfer : transfers) {
			updateTransientTranferFields(transfer);
		}
		
		return transfers;
	}

	/**
	 * Moves each listed transfer to subscription newId, one row at a time, through
	 * updateSubscriptionId, which reloads each transfer. A null list does nothing.
	 */
	private void updateTransferListIds(List<Transfer> transfers, long newId) {
		if (transfers != null) {
			for (Transfer t : transfers) {
				updateSubscriptionId(newId, t.getId()); 
			}
		}
	}

	/**
	 * Collects the transfers of each given subscription and moves all of them to newId. A null
	 * list does nothing.
	 */
	@Override
	public void updateSubscriptionTransferListIds(List<Subscription> subscriptions, long newId) {
		if (subscriptions != null) {
			for (Subscription s : subscriptions) {
				List<Transfer> transfers = transferDao.getTransfersForSubscription(s);
				updateTransferListIds(transfers, newId);
			}
		}
	}

	/**
	 * For each transfer with a running engine, flags the engine listener as user-stopped and then
	 * cancels the engine, the same order stopTransfer uses. The row is then deleted, and listeners
	 * hear of the deletion while the class lock is still held.
	 */
	@Override
	public void deleteTransfers(List<Transfer> transfers) {
		synchronized (Transfer.class) {
			for (Transfer transfer : transfers) {
				// a finer grained lock on this transfer
				synchronized (Long.valueOf(transfer.getId())) {
					Long id = transfer.getId();
					logger.debug("deleting transfer: id=" + id);
					
					TransferEngine transferEngine = engines.get(id);
					if (transferEngine != null) {
						DesktopClientTransferListener cteTransferListener = cteTransferListeners.get(id);		
						if (cteTransferListener != null) {
							cteTransferListener.setUserStopped(true);
						}
						transferEngine.cancelTransfer();
					}
					transferDao.delete(id);
				}
				for (TransferServiceListener listener : listeners) {
					listener.handleTransferDeleted(transfer);
				}
			}
		}
	}
	
	/**
	 * Queries and deletes while holding the class lock. deleteTransfers takes the same monitor
	 * again, which Java allows. No other operation that takes the class lock can start a transfer
	 * between the query and the delete.
	 */
	@Override
	public void deleteTransfersForSubscription(Subscription subscription) {
		synchronized (Transfer.class) {
			List<Transfer> transfers = transferDao.getTransfersForSubscription(subscription);
			deleteTransfers(transfers);
		}
	}
	
	/**
	 * Free slots are the configured limit minus live engines minus transfers still starting.
	 * Example: a limit of 4, 2 engines and 1 starting leaves 1. The result can go below zero, and
	 * callers only test whether it is greater than 0.
	 */
	@Override
	public int getNumberOfAvailableActiveTransferSlots() {
		synchronized (Transfer.class) {
			return configurationService.getNumberOfConcurrentDownloads() - engines.size() - numberOfStartingDownloadTransfers.intValue();
		}
	}
	
	/**
	 * When slots are free, starts up to that many pending candidates from subscriptions that are
	 * currently good. When none are free, tries to reclaim slots held by dead engines or by a
	 * starting count that is too high.
	 */
	@Override
	public void processPendingTransfers() {		
		synchronized (Transfer.class) {
			int availableDownloadSlots = getNumberOfAvailableActiveTransferSlots();
			if (availableDownloadSlots > 0) {
				// Each startTransfer call checks the slot count again and raises the starting
				// counter. So even if the DAO returned more candidates than requested, the surplus
				// would only be set back to PENDING.
				List<Transfer> transfers = transferDao.getPendingTransferCandidates(availableDownloadSlots, subscriptionService.getGoodSubscriptionIds());
				
				if (transfers.size() > 0) {
					for (Transfer transfer : transfers) {
						startTransfer(transfer);
					}
				}
				
			} else {
				logger.debug("No available download slots, trying cleanup...");
				List<Transfer.StatusType> statusList = new ArrayList<Transfer.StatusType>();
				statusList.add(Transfer.StatusType.ACTIVE);
				List<Transfer> activeTransfers = transferDao.getTransfersByStatusList(statusList);
				logger.debug("Number of active transfers: " + activeTransfers.size());
				// Iterates over a copy because removeTransferEngine removes entries from engines
				// during the loop, which would otherwise raise ConcurrentModificationException.
				for (Entry<Long, TransferEngine> entry: new HashMap<Long, TransferEngine>(this.engines).entrySet()) {
					Long transferId = entry.getKey();
					TransferEngine engine = entry.getValue();
					
					// An engine that reports inactive while its stored status is still ACTIVE
					// holds a slot without doing any work, so it is released to free that slot.
					if (!engine.isActive()) {
						Transfer transfer = transferDao.get(transferId);
						logger.debug("Engine is not active, transfer: " + transfer.toString());
						
						if (StatusType.ACTIVE.name().equals(transfer.getStatus())) {
							logger.debug("Transfer status is active, removing the engine object from the engines map!");
							removeTransferEngine(transferId);
						}
					}
					
				}
				
				// activeTransfers was read before the engine cleanup. When fewer rows are ACTIVE
				// than the starting counter claims, the counter is taken as overcounted and
				// lowered by one per pass. Example: 0 active rows and a count of 2 give 1 after
				// this pass and 0 after the next.
				if (activeTransfers.size() < this.numberOfStartingDownloadTransfers.intValue()) {
					logger.debug("Active transfers size (" + activeTransfers.size() + ") is lower than starting downloads size (" + this.numberOfStartingDownloadTransfers.intValue() + "), decreasing the strarting downloads number by one...");
					this.numberOfStartingDownloadTransfers.getAndDecrement();
				}

			}
		}
	}

	/**
	 * Polls each candidate for its delivery outcome, saves any status change that came from the
	 * server, and then tells listeners about every candidate it handled, plus success or failure
	 * events.
	 */
	@Override
	public void processUploadDeliveryStatuses() {		
		List<Transfer> transfers = transferDao.getCandidatesForDeliveryStatusUpdate();
		Subscription subscription = null;
		if (transfers.size() > 0) {
			for (Transfer transfer : transfers) {
			    
			    if (transfer.getDeliveryId() == -1) {
			        // We did not get a delivery ID from the server. Set the status back to PENDING so this transfer 
				    // gets retried.
			        synchronized (Long.valueOf(transfer.getId())) {
                        // Reads the row again under the id lock, so a delivery id written
                        // meanwhile by updateDeliveryId stops the reset. updateStatus also
                        // notifies the listeners.
                        Transfer transferFromDB = transferDao.get(transfer.getId());
                        if (transferFromDB != null && transferFromDB.getDeliveryId() == -1) {
                            updateStatus(transferFromDB.getId(), StatusType.PENDING);
                        }
			        }
                    continue;
			    }
			    
			    // Works from a fresh copy of the row. A transfer deleted since the candidate query
			    // is skipped without any listener events.
			    transfer = transferDao.get(transfer.getId());
			    if (transfer == null) {
			        continue;
			    }

			    if(transfer !=null && transfer.getDeliveryId() >0){
			        // Kept so that only a real change of status is written back below.
			        String statusBeforeCheck = transfer.getStatus();
				    
				    Transfer.StatusType transferStatus = null;
				    try {
					    // The server is asked only when the subscription exists and is currently
					    // good. Otherwise transferStatus stays null and nothing is written. The
					    // subscription variable keeps its last value across iterations and is
					    // passed to the success listeners.
					    subscription = subscriptionService.getSubscription(transfer.getSubscriptionId());
				        if (subscription != null && subscriptionService.isGoodSubscriptionId(subscription.getId())) {
	                        logger.debug("getting delivery status for transfer: " + transfer);
				    		// assume we're going to get a successful delivery status update
		                    transferStatus = getDeliveryStatusFromServer(transfer, subscription);
		                    transfer.setStatus(transferStatus.name());
				        }
                    }catch (Exception e) {
                        logger.error("Failed to check upload delivery statuses", e);
                        transfer.setStatus(Transfer.StatusType.DELIVERY_FAILURE.toString());
                    }
					
				  // Writes the status only when the server produced it and it differs from the
				  // status seen before the check. The row is reloaded under the id lock and the
				  // new status is set on both the copy and the DAO.
				  if (transfer.getStatus() != null && !transfer.getStatus().equals(statusBeforeCheck) && transferStatus != null) {
 					  synchronized (Long.valueOf(transfer.getId())) {
 						  transfer = transferDao.get(transfer.getId());
                          transfer.setStatus(transferStatus.toString());
                          transferDao.updateStatus(transfer.getId(), transferStatus);
                          
                          if (transfer.getStatus() == Transfer.StatusType.SUCCESSFUL.name()
                                || transfer.getStatus() == Transfer.StatusType.DELIVERY_FAILURE.name()) {
                              transfer.setCompletedOn(new Timestamp(new Date().getTime()));
                              transferDao.updateCompletedOn(transfer.getId(), transfer.getCompletedOn());
                          }
 					  }
                  }
				}
				
		    	// Runs for every candidate that reached this point, whether or not its status
		    	// changed.
		    	for (TransferServiceListener listener : listeners) {
		    		listener.handleTransferChanged(transfer);
		    	}
		    	
		    	if (transfer.getStatus() == Transfer.StatusType.SUCCESSFUL.name()) {
			    	for (TransferServiceListener listener : listeners) {
			    		listener.handleUploadDeliverySuccess(transfer, subscription);
			    	}
		    	} else if (transfer.getStatus() == Transfer.StatusType.DELIVERY_FAILURE.name()) {
                    for (TransferServiceListener listener : listeners) {
                        listener.handleUploadDeliveryFailure(transfer, false);
                    }
		    	}
			}
			
		}
	}
	
	
	/**
	 * Gets the delivery status of the transfer from the server. A DRAFT status is
	 * treated as DELIVERING up to MAXIMUM_TRANSFER_DELIVERY_DRAFT_RETRY_COUNTER times
	 * before it is reported as an invalid status.
	 */
	protected Transfer.StatusType getDeliveryStatusFromServer(Transfer transfer, Subscription subscription) throws Exception {
		
		// The URL comes from httpsService, and the connection uses the subscription's stored
		// username and password.
		String url = httpsService.getDeliveryStatusUrl(subscription, transfer);
	    HttpsURLConnection connection = httpsService.connect(url, subscription.getUsername(), subscription.getPassword(), false);
	    
	    Map<String, Object> map = httpsService.sendApiRequest(connection);
	    
	    // If the response has no status entry, deliveryStatus is null and the first equals call
	    // throws. processUploadDeliveryStatuses catches that and treats it as a delivery failure.
	    String deliveryStatus = (String) map.get("status");
		Transfer.StatusType statusType;
		if (deliveryStatus.equals("ERROR")) {
			statusType = Transfer.StatusType.DELIVERY_FAILURE;
		} else if (deliveryStatus.equals("SUCCESS")) {
			statusType = Transfer.StatusType.SUCCESSFUL;
		} else if (deliveryStatus.equals("IN_PROGRESS") || deliveryStatus.equals("RUN_QUEUED") || deliveryStatus.equals("COMPONENT_QUEUED")) {
			statusType = Transfer.StatusType.DELIVERING;
		} else if (deliveryStatus.equals("DRAFT")) {
			statusType = Transfer.StatusType.DELIVERING;
			
			// keep retrying until our max retry count is reached then mark as a delivery failure and update the UI
		    Integer transferDeliveryDraftStatusRetryCounter = transferDeliveryDraftStatusRetryCounterMap.get(transfer.getId());
		    if (transferDeliveryDraftStatusRetryCounter == null) {
		    	transferDeliveryDraftStatusRetryCounter = MAXIMUM_TRANSFER_DELIVERY_DRAFT_RETRY_COUNTER;
		    	transferDeliveryDraftStatusRetryCounterMap.put(transfer.getId(), transferDeliveryDraftStatusRetryCounter);
		    }
		    
		    if ( transferDeliveryDraftStatusRetryCounter == 0) {
	    		transferDeliveryDraftStatusRetryCounterMap.remove(transfer.getId());
	    		// Dropping the entry before throwing means a later DRAFT answer for the same
	    		// transfer starts a new count of three.
	    		throw new Exception("Delivery status invalid: " + deliveryStatus);
		    } else {
		    	transferDeliveryDraftStatusRetryCounter--;
		    	transferDeliveryDraftStatusRetryCounterMap.put(transfer.getId(), transferDeliveryDraftStatusRetryCounter);
		    }
		} else {
    		// there's a chance that the service failed to return a status for some reason
    		throw new Exception("Delivery status invalid: " + deliveryStatus);
		}
		return statusType;
	}
	
	
	
	/**
	 * Saves the given transfer under both locks, then notifies the listeners while still holding
	 * the class lock. If the row was deleted in the meantime, the save throws
	 * ObjectNotFoundException, which is only logged, and the listeners are still told.
	 */
	protected void handleUploadDeliveryStatusSuccess(Transfer transfer) {
		synchronized (Transfer.class) {
			// a finer grained lock on this transfer
			synchronized (Long.valueOf(transfer.getId())) {
				try {
					if (transfer.getStatus() == Transfer.StatusType.SUCCESSFUL.name()) {
						transfer.setCompletedOn(new Timestamp(new Date().getTime()));
					}
					transferDao.save(transfer);
				} catch(ObjectNotFoundException e) {
					// the transfer may have been deleted by the user while the upload was active
					logger.error("exception saving transfer ", e);
				}
			}
			
	    	for (TransferServiceListener listener : listeners) {
	    		listener.handleTransferChanged(transfer);
	    	}
		}
	}
	
	
	/**
	 * Works like startTransfer, except that it always asks for upload configuration. When no slot
	 * is free the transfer goes back to PENDING to be started later. Listeners receive the
	 * caller's object, whose status field this method does not change.
	 */
	@Override
	public void startUploadTransfer(Transfer transfer) {
		synchronized (Transfer.class) {
			// a finer grained lock on this transfer
			synchronized (Long.valueOf(transfer.getId())) {
				int availableTransferSlots = getNumberOfAvailableActiveTransferSlots();			
				if (availableTransferSlots > 0) {
					if (!subscriptionService.isGoodSubscriptionId(transfer.getSubscriptionId())) {
	                    logger.debug("immediately marking transfer as failed, because subscription is currently invalid, transfer: " + transfer);
	    				transferDao.updateStatus(transfer.getId(), Transfer.StatusType.FAILURE);
					} else {
					    // Checking the stored status keeps a transfer that is already ACTIVE from
					    // being counted and configured a second time.
					    Transfer transferFromDb = transferDao.get(transfer.getId());
					    if (transferFromDb.getStatus().equals(Transfer.StatusType.ACTIVE.name())){
					    	logger.debug("not starting transfer, because it's already started: " + transfer);
					    } else {
						    logger.debug("starting transfer: " + transfer);
		
						    // the start transfer is asynchronous, so it is immediately put in active state
						    // and counted as starting, so available slots will be computed correctly
						    numberOfStartingDownloadTransfers.getAndIncrement();
						    transferDao.updateStatus(transfer.getId(), Transfer.StatusType.ACTIVE);
		
						    subscriptionService.loadUploadTransferConfig(transfer);
					    }
					}
				} else {
					logger.debug("deferring transfer, maximum running transfers has been reached: " + transfer);
	                transferDao.updateStatus(transfer.getId(), Transfer.StatusType.PENDING);
				}
			}
	    	for (TransferServiceListener listener : listeners) {
	    		listener.handleTransferChanged(transfer);
	    	}
		}
	}
	
	
    /**
     * Called with the engine properties for an upload. It either fails the transfer or builds,
     * registers and starts its engine. Both branches give back the slot reserved by the start
     * method exactly once.
     */
    @Override
    public void handleUploadPropertiesSuccess(Transfer transfer, Subscription subscription, Properties properties) {        
        synchronized (Transfer.class) {
            synchronized (Long.valueOf(transfer.getId())) {
                // The subscription may have gone bad between the configuration request and this
                // callback. In that case the transfer fails here without an engine being built,
                // and the reserved starting count is given back.
                if (!subscriptionService.isGoodSubscriptionId(transfer.getSubscriptionId())) {
                    logger.debug("immediately marking transfer as failed, because subscription is currently invalid, transfer: "
                            + transfer);
                    transferDao.updateStatus(transfer.getId(), Transfer.StatusType.FAILURE);
                    numberOfStartingDownloadTransfers.getAndDecrement();

                    for (TransferServiceListener listener : listeners) {
                        listener.handleTransferChanged(transfer);
                    }
                } else {
                    PackageDefinition packageDefinition = packageCreationRuleService
                            .getPackageDefinitionFromPackageDirectory(new File(transfer.getUploadPath()));
                    try {
                        StringBuilder filesBuilder = new StringBuilder();

                        // Joins the package's files, one per line, with backslashes turned into
                        // forward slashes. The regex "\\\\" matches one backslash, so C:\in\a.txt
                        // becomes C:/in/a.txt.
                        for (File file : packageDefinition.getFiles()) {
                            if (filesBuilder.length() > 0) {
                                filesBuilder.append("\n");
                            }
                            filesBuilder.append(file.getAbsolutePath().replaceAll("\\\\", "/"));
                        }

                        properties.setProperty("com.talveno.interactivetransfer.engine.user",
                                subscription.getUsername());
                        properties.setProperty("com.talveno.interactivetransfer.engine.password",
                                subscription.getPassword());
                        properties.setProperty("com.talveno.interactivetransfer.engine.files", filesBuilder.toString());
                        properties.setProperty("com.talveno.interactivetransfer.engine.logging",
                                configurationService.getLogLevel());

                        // The engine goes into the map before it starts, so slot counting, stop
                        // and delete can all find it while it runs.
                        TransferEngine engine = createTransferEngine();
                        engines.put(transfer.getId(), engine);
                        engine.setProperties(properties);

                        // register a disposing listener
                        UploadTransferListener cteTransferListener = new UploadTransferListener();
                        cteTransferListeners.put(transfer.getId(), cteTransferListener);
                        engine.addTransferListener(cteTransferListener);

                        cteTransferListener.setTransferService(this);
                        cteTransferListener.setTransferEngine(engine);
                        cteTransferListener.setTransfer(transfer);
                        cteTransferListener.setSubscription(subscription);

                        // add new transfer progress cache
                        if (transferProgressCacheMap.get(transfer.getId()) == null) {
                            transferProgressCacheMap.put(transfer.getId(), new TransferProgressCache());
                        }

                        // mark the transfer as active
                        transferDao.updateStatus(transfer.getId(), Transfer.StatusType.ACTIVE);

                        engine.startTransfer();
                    } catch (Exception e) {
                        logger.error("Fail to upload files with package name: " + packageDefinition.getPackageName(), e);
                        transferDao.updateStatus(transfer.getId(), Transfer.StatusType.FAILURE);

                        removeTransferEngine(transfer.getId());
                        transferProgressCacheMap.remove(transfer.getId());

                    } finally {
                        // transfer either successfully started or failed to start
                        numberOfStartingDownloadTransfers.getAndDecrement();

                        for (TransferServiceListener listener : listeners) {
                            listener.handleTransferChanged(transfer);
                        }
                    }

                }
            }
        }
    }

    @Override
    public void handleUploadPropertiesException(Transfer transfer, Subscription subscription, Exception exceptionGettingProperties) {
        // the transfer is marked FAILURE before its starting count is released
        synchronized (Long.valueOf(transfer.getId())) {
            transferDao.updateStatus(transfer.getId(), Transfer.StatusType.FAILURE);
        }
        numberOfStartingDownloadTransfers.getAndDecrement();
        logger.error("exception getting upload transfer properties", exceptionGettingProperties);
        for (TransferServiceListener listener : listeners) {
            listener.handleTransferChanged(transfer);
        }
    }
	
	
	/**
	 * The general entry point, used by processPendingTransfers. It uses the same slot,
	 * subscription and already-active checks as startUploadTransfer, then asks for upload or
	 * download configuration according to isUpload.
	 */
	@Override
	public void startTransfer(Transfer transfer) {
		synchronized (Transfer.class) {
			// a finer grained lock on this transfer
			synchronized (Long.valueOf(transfer.getId())) {
				int availableTransferSlots = getNumberOfAvailableActiveTransferSlots();			
				if (availableTransferSlots > 0) {
					if (!subscriptionService.isGoodSubscriptionId(transfer.getSubscriptionId())) {
	                    logger.debug("immediately marking transfer as failed, because subscription is currently invalid, transfer: " + transfer);
	    				transferDao.updateStatus(transfer.getId(), Transfer.StatusType.FAILURE);
					} else {
					    Transfer transferFromDb = transferDao.get(transfer.getId());
					    if (transferFromDb.getStatus().equals(Transfer.StatusType.ACTIVE.name())){
					    	logger.debug("not starting transfer, because it's already started: " + transfer);
					    } else {
						    logger.debug("starting transfer: " + transfer);
		
						    // the start transfer is asynchronous, so it is immediately put in active state
						    // and counted as starting, so available slots will be computed correctly
						    numberOfStartingDownloadTransfers.getAndIncrement();
						    transferDao.updateStatus(transfer.getId(), Transfer.StatusType.ACTIVE);
	                        if(transfer.isUpload()) {
	                            subscriptionService.loadUploadTransferConfig(transfer);
	                        } else {
	                            subscriptionService.loadDownloadTransferConfig(transfer);
	                        }
					    }
					}
				} else {
					logger.debug("deferring transfer, maximum running transfers has been reached: " + transfer);
	                transferDao.updateStatus(transfer.getId(), Transfer.StatusType.PENDING);
				}
			}
	    	for (TransferServiceListener listener : listeners) {
	    		listener.handleTransferChanged(transfer);
	    	}
		}
	}
	

	/**
	 * Called with the engine properties for a download. It picks and saves a download directory,
	 * then builds and starts the engine. When there is nothing to download, it marks the transfer
	 * SUCCESSFUL at once.
	 */
	@Override
	public void handleDownloadPropertiesSuccess(Transfer transfer, Subscription subscription, Properties properties) {
		synchronized (Transfer.class) {
		synchronized (Long.valueOf(transfer.getId())) {
			try {
	            properties.setProperty("com.talveno.interactivetransfer.engine.user", subscription.getUsername());
	            properties.setProperty("com.talveno.interactivetransfer.engine.password", subscription.getPassword());
	            
	            // if there are no files to download, mark the transfer
	            // as successful right now and do no more work
	            String files = properties.getProperty("com.talveno.interactivetransfer.engine.files", "");

	            
	            // The lookup defaults to an empty string, so a missing files property and an empty
	            // one both lead to SUCCESSFUL without any engine.
	            if (!files.isEmpty()) {
		            // if the download path hasn't been set yet or if it isn't under the subscription's
		            // download path, then set a new download path
		            if (transfer.getDownloadPath() == null || (transfer.getDownloadPath() != null && !transfer.getDownloadPath().startsWith(subscription.getDownloadPath() + "/"))) {
		                Date completedOn = new Date();          
		                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		                // A unique directory is named <yyyy-MM-dd of today>-<deliveryId>.
		                // Otherwise the path becomes the subscription directory with a trailing
		                // slash, which the check above accepts next time.
		                String uniquePath = sdf.format(completedOn);
		                if (subscription.getCreateUniqueDownloadDirectory() || subscription.getPreserveFileVersion()) {
		                    transfer.setDownloadPath(subscription.getDownloadPath() + "/" + uniquePath + "-" + transfer.getDeliveryId());
		                } else {
		                    transfer.setDownloadPath(subscription.getDownloadPath() + "/");
		                }
		                // The chosen path is saved, so a later attempt for this transfer passes
		                // the check above and writes into the same directory.
		                transferDao.updateDownloadPath(transfer.getId(), transfer.getDownloadPath());
		                logger.debug("transfer's download path: " + transfer.getDownloadPath());
		            }
		            properties.setProperty("com.talveno.interactivetransfer.engine.destination_dir", transfer.getDownloadPath());
	 				properties.setProperty("com.talveno.interactivetransfer.engine.logging", configurationService.getLogLevel());
	
	 				TransferEngine engine = createTransferEngine();
			        engines.put(transfer.getId(), engine);
			        engine.setProperties(properties);
			        
					//register a disposing listener
					DownloadTransferListener transferListener = new DownloadTransferListener();
					cteTransferListeners.put(transfer.getId(), transferListener);
					engine.addTransferListener(transferListener);
					
					transferListener.setTransferService(this);
					transferListener.setTransferEngine(engine);
					transferListener.setTransfer(transfer);
					transferListener.setSubscription(subscription);
					
					// add new transfer progress cache 
					if (transferProgressCacheMap.get(transfer.getId()) == null) {
						transferProgressCacheMap.put(transfer.getId(), new TransferProgressCache());
					}
					
					// mark the transfer as active
					transferDao.updateStatus(transfer.getId(), Transfer.StatusType.ACTIVE);
	 				
					engine.startTransfer();
				} else {
					// No engine or cache is created here, but the finally block still gives back
					// the starting count and notifies the listeners.
					transferDao.updateStatus(transfer.getId(), Transfer.StatusType.SUCCESSFUL);
				}					
            } catch (Exception e) {
	            logger.error("error starting transfer",e);
				transferDao.updateStatus(transfer.getId(), Transfer.StatusType.FAILURE);
				
				removeTransferEngine(transfer.getId());
				transferProgressCacheMap.remove(transfer.getId());
            } finally {
    			// transfer either successfully started or failed to start
            	numberOfStartingDownloadTransfers.getAndDecrement();

		    	for (TransferServiceListener listener : listeners) {
		    		listener.handleTransferChanged(transfer);
		    	} 
	            
            }
		}
		}
	}

	@Override
	public void handleDownloadPropertiesException(Transfer transfer, Subscription subscription, Exception exceptionGettingProperties) {
       	synchronized (Long.valueOf(transfer.getId())) {
       		// Like the upload exception handler, this marks the transfer FAILURE before
       		// releasing its starting count.
       		transferDao.updateStatus(transfer.getId(), Transfer.StatusType.FAILURE);       		
	    }
		numberOfStartingDownloadTransfers.getAndDecrement();
    	for (TransferServiceListener listener : listeners) {
    		listener.handleTransferChanged(transfer);
    	}
	}
	
	
	/**
	 * Creates a new engine with logging set to "info". It is protected, so subclasses can supply
	 * another engine. Its checked exception is caught by the callers' catch blocks.
	 */
	protected TransferEngine createTransferEngine() throws LogfileConfigurationException {
        TransferEngine engine = new TransferEngine();
        engine.setLogging("info");
        return engine;
	}

	/**
	 * Releases the engine, detaches and forgets its listener and drops the engine entry. When no
	 * engine is stored this does nothing, and any listener entry for that id stays in place.
	 */
	protected void removeTransferEngine(long transferId) {
		synchronized (Long.valueOf(transferId)) {
			TransferEngine engine = engines.get(transferId);
			DesktopClientTransferListener cteTransferListener = cteTransferListeners.get(transferId);
			if (engine != null) {
				// release the engine and remove the disposing listener
				engine.release();
				if (cteTransferListener != null) {
					cteTransferListener.setTransferEngine(null);
					engine.removeTransferListener(cteTransferListener);
					cteTransferListeners.remove(transferId);
				}
				engines.remove(transferId);
			}
		}
	}
	
    /**
     * Returns the stored row only, without the live progress fields that getAllTransfers fills in.
     */
    @Override
    public Transfer getTransfer(Long id){
    	return transferDao.get(id);
    }


	/**
	 * Writes the status under the id lock, then reloads the row and tells the listeners. For a
	 * deleted transfer nothing is sent.
	 */
	@Override
	public void updateStatus(Long id, StatusType status) {
		synchronized (Long.valueOf(id)) {
    		transferDao.updateStatus(id, status);
		}

		Transfer transfer = transferDao.get(id);
		
        if (transfer != null) {
	    	for (TransferServiceListener listener : listeners) {
	    		listener.handleTransferChanged(transfer);
	    	}
        }
	}

	/**
	 * Reloads the transfer and hands it to the DAO with the new subscription id. No lock is taken
	 * and no listener is told.
	 */
	@Override
	public void updateSubscriptionId(long newId, long toEditId) {
		Transfer transfer = getTransfer(toEditId);
		transferDao.updateSubscriptionId(newId, transfer);
	}

	/**
	 * Uses the same write, reload and notify pattern as updateStatus.
	 * processUploadDeliveryStatuses relies on a delivery id of -1 meaning that no id was received.
	 */
	@Override
	public void updateDeliveryId(Long id, Long deliveryId) {
		synchronized (Long.valueOf(id)) {
    		transferDao.updateDeliveryId(id, deliveryId);
		}

		Transfer transfer = transferDao.get(id);
		
        if (transfer != null) {
	    	for (TransferServiceListener listener : listeners) {
	    		listener.handleTransferChanged(transfer);
	    	}
        }
	}

	/**
	 * Updates the cache first, so that readers through updateTransientTranferFields see the new
	 * values, and then forwards the raw figures to every listener.
	 */
	@Override
	public void updateProgress(Transfer transfer, long bytesTransferredPlusSkipped, long totalBytes, String activeFilename) {
		updateTransferProgressCache(transfer.getId(), bytesTransferredPlusSkipped, totalBytes, activeFilename);
        for (TransferServiceListener listener : listeners) {
            listener.handleTransferProgressUpdated(transfer, bytesTransferredPlusSkipped, totalBytes, activeFilename);
        }	
	}
	
	/**
	 * Only non-zero byte counts and non-null names overwrite the cache, and ids without a cache
	 * entry are ignored. Example: with 500 of 1000 cached, an update of (0, 1000, null) leaves 500
	 * of 1000 in place.
	 */
	protected void updateTransferProgressCache(long id, long bytesTransferredPlusSkipped, long totalBytes, String activeFilename) {
		synchronized (Long.valueOf(id)) {
			TransferProgressCache transferProgressCache = transferProgressCacheMap.get(id);
			if (transferProgressCache != null) {
				if (bytesTransferredPlusSkipped > 0) {
					transferProgressCache.setBytesTransferredPlusSkipped(bytesTransferredPlusSkipped);
				}
				
				if (totalBytes > 0) {
					transferProgressCache.setTotalBytes(totalBytes);
				}

				if (activeFilename != null) {
					transferProgressCache.setActiveFilename(activeFilename);					
				}
			}
		}
	}

	/**
	 * Records the end or retry of a download. RETRYING only changes the status. Any other status
	 * saves the final figures, releases the engine and notifies listeners through
	 * handlePostDownload. The subscription service is always asked to apply the package action
	 * afterwards.
	 */
	@Override
	public void updatePostDownload(Transfer transfer, Subscription subscription, Transfer.StatusType newTransferStatus) {
		Transfer transferInDb = null;
		
		// Set before the lock is taken, so the listeners and setPackageAction both see the new
		// status on the caller's object.
		transfer.setStatus(newTransferStatus.toString());
		
		synchronized (Transfer.class) {
			long transferId = transfer.getId();
			transferInDb = getTransfer(transferId);
			TransferEngine engine = engines.get(transferId);
			DesktopClientTransferListener cteTransferListener = cteTransferListeners.get(transferId);
			
	        if (transferInDb != null) {
	        	// Only a successful download updates the subscription's last-transfer info. The
	        	// quality comes from the engine listener, or NONE when there is no listener.
	        	if (newTransferStatus == Transfer.StatusType.SUCCESSFUL) {
	        		subscriptionService.updateLastTransferInfo(transfer, new Timestamp(new Date().getTime()), cteTransferListener != null ? cteTransferListener.getTransferQuality() : Transfer.TransferDownloadQuality.NONE);
	        	}
	        	if (newTransferStatus == Transfer.StatusType.RETRYING) {
					// just mark this particular transfer retry status 
					transferDao.updateStatus(transferId, newTransferStatus);
	        	} else {
					// update final transfer status 
					transferDao.updatePostTransfer(transferId, newTransferStatus, new Timestamp(new Date().getTime()), engine == null ? 0 : engine.getBytesTransferred() + engine.getBytesSkipped());
	        		removeTransferEngine(transferId);
	        		
	        		// A STOPPED transfer keeps its cache, which stopTransfer has already filled,
	        		// so its last progress is still shown. Other outcomes drop it.
	        		if (newTransferStatus != StatusType.STOPPED) {
	        			transferProgressCacheMap.remove(transferId);
	        		}
	        	}
	        	
		    	for (TransferServiceListener listener : listeners) {
		    		listener.handlePostDownload(transfer, newTransferStatus);
		    	}
	        } else {
        		removeTransferEngine(transferId);
        		transferProgressCacheMap.remove(transferId);
	        }
		}
    	
		subscriptionService.setPackageAction(transfer, subscription);
	}
	
	
	/**
	 * Differs from updatePostDownload in three ways: the last-transfer info is updated on
	 * DELIVERING, bytes saved are also stored on the transfer, and handlePostUpload runs after the
	 * lock is released and only for non-RETRYING outcomes whose row still exists.
	 */
	@Override
    public void updatePostUpload(Transfer transfer, Subscription subscription, Transfer.StatusType newTransferStatus) {
	    Transfer transferInDb = null;
	    boolean shouldHandlePostUpload = false;

	    synchronized (Transfer.class) {
	        
	        transfer.setStatus(newTransferStatus.toString());
	        long transferId = transfer.getId();
	        transferInDb = getTransfer(transferId);
	        TransferEngine engine = engines.get(transferId);
	        DesktopClientTransferListener cteTransferListener = cteTransferListeners.get(transferId);

	        if (transferInDb != null) {
	            if (newTransferStatus == Transfer.StatusType.DELIVERING) {
	                subscriptionService.updateLastTransferInfo(transfer, new Timestamp(new Date().getTime()),
	                        cteTransferListener != null ? cteTransferListener.getTransferQuality()
	                                : Transfer.TransferDownloadQuality.NONE);
	            }
	            if (newTransferStatus == Transfer.StatusType.RETRYING) {
	                // just mark this particular transfer retry status
	                transferDao.updateStatus(transferId, newTransferStatus);
	            } else {
	                // update final transfer status
	                transfer.setBytesSaved(engine == null ? 0 : engine.getBytesTransferred() + engine.getBytesSkipped());
	                
	                transferDao.updatePostTransfer(transferId, newTransferStatus, new Timestamp(new Date().getTime()),
	                        transfer.getBytesSaved());
	                removeTransferEngine(transferId);

	                if (newTransferStatus != StatusType.STOPPED) {
	                    transferProgressCacheMap.remove(transferId);
	                }
	                
	                // the listeners are notified outside of the locked block
	                shouldHandlePostUpload = true;
	            }
	        } else {
	            removeTransferEngine(transferId);
	            transferProgressCacheMap.remove(transferId);
	        }
	    }
	    
	    if (shouldHandlePostUpload) {
            for (TransferServiceListener listener : listeners) {
                listener.handlePostUpload(transfer, subscription, newTransferStatus);
            }
	    }
	}
	
	
	/**
	 * Fills in percent, bytes, total, rate, file name and time estimates. Live engine values are
	 * used while an engine and listener exist, and cached values replace them when the transfer is
	 * RETRYING or STOPPED, or ACTIVE but still reporting zero.
	 */
	protected void updateTransientTranferFields(Transfer transfer) {
		synchronized (Long.valueOf(transfer.getId())) {
			TransferEngine engine = engines.get(transfer.getId());
			DesktopClientTransferListener listener = cteTransferListeners.get(transfer.getId());
			
			// retrieve cached bytes
			long cachedTotalBytes = 0;
			long cachedBytesTransferredPlusSkipped = 0;
			String cachedActiveFileName = null;
			
			TransferProgressCache transferProgressCache = transferProgressCacheMap.get(transfer.getId());
			if (transferProgressCache != null) { 
				cachedTotalBytes = transferProgressCache.getTotalBytes();
				cachedBytesTransferredPlusSkipped = transferProgressCache.getBytesTransferredPlusSkipped();
				cachedActiveFileName = transferProgressCache.getActiveFilename();
			}
			
			if (engine != null && listener != null) { 
				
				long totalBytes = engine.getTotalBytesToTransfer();
				
				if (transfer.getStatus().equals(Transfer.StatusType.RETRYING.toString()) ||
					transfer.getStatus().equals(Transfer.StatusType.STOPPED.toString())) {
					totalBytes = cachedTotalBytes; 
				} else if (	transfer.getStatus().equals(Transfer.StatusType.ACTIVE.toString()) && totalBytes == 0) {
					// it is possible that this method is called with ACTIVE status, but the total bytes from the engine has not been set yet.
					// in this case, use cached values
					totalBytes = cachedTotalBytes; 
				}


				long bytesTransferredPlusSkipped = engine.getBytesTransferred() + engine.getBytesSkipped();
				
				if (transfer.getStatus().equals(Transfer.StatusType.RETRYING.toString()) ||
					transfer.getStatus().equals(Transfer.StatusType.STOPPED.toString())) {
					bytesTransferredPlusSkipped = cachedBytesTransferredPlusSkipped;
				} else if (	transfer.getStatus().equals(Transfer.StatusType.ACTIVE.toString()) && bytesTransferredPlusSkipped == 0) {
					// it is possible that this method is called with ACTIVE status, but the bytes transferred from the engine has not been set yet.
					// in this case, use cached values
					bytesTransferredPlusSkipped = cachedBytesTransferredPlusSkipped;
				}
				
				long transferRate = engine.getTransferRate();
				
				if (transfer.getStatus().equals(Transfer.StatusType.RETRYING.toString()) ||
					transfer.getStatus().equals(Transfer.StatusType.STOPPED.toString())) {
					transferRate = 0; // we lose our transfer rate knowledge after client transfer engine has been stopped and retrying
				}
				
				// Example: 250 of 1000 bytes gives 25, and 999 of 1000 gives 99 because of
				// truncation. A total of 0 gives 0, and SUCCESSFUL is always shown as 100.
				int percentComplete =  totalBytes > 0 ? (int)(((double)bytesTransferredPlusSkipped/(double)totalBytes) * 100) : 0;
				
				if (transfer.getStatus().equals(Transfer.StatusType.SUCCESSFUL.toString())) {
					percentComplete = 100;
				}
				
				// The listener's current file name wins, and the cached name is used only when the
				// listener has none.
				String activeFileName = listener.getActiveFilename();
				
				if (activeFileName == null) {
					activeFileName = cachedActiveFileName;
				}

				transfer.setPercentComplete(percentComplete);
				transfer.setBytesTransferred(bytesTransferredPlusSkipped);
				transfer.setTotalBytes(totalBytes);
				transfer.setTransferRate(transferRate);
				transfer.setActiveFilename(activeFileName);
				if(transfer.getStatus().equals(Transfer.StatusType.QUEUED.toString()) && (listener != null)){
                    // get the queued time from the listener
				    transfer.setEstimatedQueuedTimeRemaining(listener.getLastComponentQueuedStatus()
				            .getEstimatedTimeLeftInQueue() / 1000);				    
				}else if (transfer.getStatus().equals(Transfer.StatusType.ACTIVE.toString()) && transferRate > 0) {
					// The estimate is remaining bytes divided by the rate, in whole units.
					// Example: 1000 total, 400 done and a rate of 100 give 6. The rate must be
					// above 0 to reach here, which rules out division by zero.
					long completionTime =  (totalBytes - bytesTransferredPlusSkipped) / transferRate;
			        logger.trace("totalBytes: " + totalBytes + ", bytesTransfered: " + bytesTransferredPlusSkipped + ", transferRate: " + transferRate);
					transfer.setEstimatedTransferTimeRemaining(completionTime);
					
				}
			} else {
				// no engine/listener, so use only cached values
				transfer.setPercentComplete(cachedTotalBytes > 0 ? (int)(((double)cachedBytesTransferredPlusSkipped/(double)cachedTotalBytes) * 100) : 0);
				transfer.setTotalBytes(cachedTotalBytes);
				transfer.setBytesTransferred(cachedBytesTransferredPlusSkipped);
				transfer.setActiveFilename(cachedActiveFileName);
			}
			logger.trace("updated transient fields for transfer: " + transfer);
		}
	}
	
	/**
	 * Takes only the id lock. Stopping a transfer whose stored status is already STOPPED does
	 * nothing. No listener is told here.
	 */
	@Override
	public void stopTransfer(Transfer transfer) {
		synchronized (Long.valueOf(transfer.getId())) {
			long id = transfer.getId();
			logger.debug("user is stopping transfer: id=" + id);
			
			TransferEngine transferEngine = engines.get(id);
			DesktopClientTransferListener cteTransferListener = cteTransferListeners.get(id);		
			
			Transfer transferFromDb = transferDao.get(id);
			if (transferFromDb.getStatus().equals(Transfer.StatusType.STOPPED.name())) {
				logger.debug("not stopping transfer, because it's already stopped: " + transfer);
			} else {
				logger.debug("stopping transfer: " + transfer);
				// The status is written before the engine is cancelled, so later reads already
				// show STOPPED.
				transferDao.updateStatus(id, Transfer.StatusType.STOPPED);
				// there may be no transfer engine for this transfer;
				// in this case, do not invoke methods on transferEngine
				if (transferEngine != null) {
					long totalBytes = transferEngine.getTotalBytesToTransfer();
					long bytesTransferredPlusSkipped = transferEngine.getBytesTransferred() + transferEngine.getBytesSkipped();
					String activeFilename = cteTransferListener.getActiveFilename();
					// Snapshots the engine's progress into the cache before cancelling, because
					// the engine is released later while the STOPPED cache is kept.
					updateTransferProgressCache(id, bytesTransferredPlusSkipped, totalBytes, activeFilename);
			
					cteTransferListener.setUserStopped(true);
					transferEngine.cancelTransfer();
				}
			}
		}
	}
	
	/**
	 * Moves every transfer in the given statuses to toStatus. Engines, caches and listeners are
	 * left untouched.
	 */
	@Override
	public void updateTrasfersStatusByStatusList(List<StatusType> fromStatuseList, StatusType toStatus){
		synchronized(Transfer.class){
			List<Transfer> transfers = transferDao.getTransfersByStatusList(fromStatuseList);
			for(Transfer transfer : transfers){
				synchronized(Long.valueOf(transfer.getId())){
					transferDao.updateStatus(transfer.getId(), toStatus);
				}
			}
		}
	}

	/**
	 * Only passes the failure, and whether it was an access-control problem, on to each listener.
	 * No status is written.
	 */
	@Override
	public void handlePostUploadFailure(Transfer transfer, boolean aclProblem) {
        for (TransferServiceListener listener : listeners) {
            listener.handleUploadDeliveryFailure(transfer, aclProblem);
        }
	}
	
    /**
     * Returns the DAO rows as they are, without live progress.
     */
    @Override
    public List<Transfer> getTransfersForSubscription(Subscription subscription){
        return transferDao.getTransfersForSubscription(subscription);
    }

	/**
	 * Writes the path directly, with no lock and no listener notification.
	 */
	@Override
	public void updateTransferDownloadPath(long id, String downloadPath) {
		transferDao.updateTransferDownloadPath(id, downloadPath);
	}

	/**
	 * Runs under the class lock so that no save or start happens while the DAO resets its identity
	 * column.
	 */
	@Override
	public void restartIdentity() {
		synchronized(Transfer.class){
			transferDao.restartIdentityColumn();
		}
	}
	
	/**
	 * The dependencies below start as null and must all be set before any method that uses them is
	 * called.
	 */
	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	public void setTransferDao(TransferDao transferDao) {
		this.transferDao = transferDao;
	}
	

	public void setPackageCreationRuleService(PackageCreationRuleService packageCreationRuleService) {
		this.packageCreationRuleService = packageCreationRuleService;
	}
	
	public void setHttpsService(HttpsService httpsService) {
		this.httpsService = httpsService;
	}

	/**
	 * Passes straight to the DAO. No lock is taken and no listener is told.
	 */
	@Override
	public void resetDeliveryIds() {
		transferDao.resetDeliveryIds();
	}

}
