/*
 * Starts and runs the desktop client. The static initializer picks the per-user data directory:
 * the registry value on non-Mac systems, or user.home on OS X and in test mode. It derives the
 * log, Derby, lock, registration and truststore paths from that directory, and configures log4j
 * before any logger exists. main builds the Spring context, takes a file lock so that only one
 * instance carries on, and hands the command-line arguments to RegistrationProcessor. In the
 * primary instance it then constructs ThickClient, starts a repeating registration scan and runs
 * the SWT event loop until isRunning is cleared. The static fields shell, mainDialog, isRunning,
 * MAC_OS_X, isNewInstallation and isUpgraded carry state between these steps and the lazily built
 * dialogs.
 */
package com.talveno.mobilize.jte;

import com.talveno.mobilize.jte.controller.MainController;
import com.talveno.mobilize.jte.dialog.AboutDialog;
import com.talveno.mobilize.jte.dialog.MainDialog;
import com.talveno.mobilize.jte.help.HelpDialog;
import com.talveno.mobilize.jte.mac.MacStartupItems;
import com.talveno.mobilize.jte.model.Notification;
import com.talveno.mobilize.jte.preferences.PreferencesDialog;
import com.talveno.mobilize.jte.service.impl.InitializationServiceImpl;
import com.talveno.mobilize.jte.service.impl.PackageCreationRuleServiceImpl;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.service.impl.TrayItemNotificationServiceImpl;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.SubscriptionsPanel;
import com.talveno.mobilize.jte.tabs.transfers.TransfersPanel;
import com.talveno.mobilize.jte.update.UpdateChecker;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.xml.sax.InputSource;

public class ThickClient {

	/**
	 * Assigned only at the end of the static block, so code that runs earlier in that block cannot
	 * log through it; those methods print to standard output or print stack traces instead.
	 */
	protected static Logger logger = null;
	
	/**
	 * Read by getDataHomeDir while the class loads, so calling setTestMode afterwards no longer
	 * changes dataDir or the paths derived from it.
	 */
	protected static boolean testMode = false;
	
	protected Display display = null;
	
	/**
	 * Static so that the static getters and the lazily created dialogs can reach it; it stays null
	 * until initializeUI runs, and a dialog built before then gets a null parent.
	 */
	protected static Shell shell;
	
	protected Menu menu;
	
	protected InitializationServiceImpl initializationService = null;
	
	protected PackageCreationRuleServiceImpl packageCreationRuleService = null;
	
	public static  MainDialog mainDialog = null;

	/**
	 * Controls the event loop and the rescheduling of the registration scan; the only place this
	 * class clears it is the Mac Quit menu item.
	 */
	public static boolean isRunning = true;

	/**
	 * Computed first in the static block because getDataHomeDir reads it; changing it later
	 * through setMacOSX does not move dataDir.
	 */
	public static boolean MAC_OS_X = false;

	public final static String DESKTOP_CLIENT_APPLICATION_NAME = "Media Exchange Desktop Client";
    public final static String DESKTOP_CLIENT_CONTAINER_NAME =  "Talveno\\" + DESKTOP_CLIENT_APPLICATION_NAME;
    /**
     * Registry value name passed to REG QUERY and placed literally, spaces included, into the
     * regex of parseRegistryQueryResult.
     */
    protected static String WINDOWS_DATA_DIRECTORY_KEY = "Data Home Directory";
	
	/**
	 * Base of every per-user file; the static block also copies it into the user.home system
	 * property.
	 */
	public static String dataDir = null;
	/**
	 * Static fields are initialised in textual order, so these empty strings are set first and
	 * then replaced with real paths by the static block below.
	 */
	private static String TALVENO_LOG_FILE_NAME = "";
	private static String DERBY_STREAM_ERROR_FILE_NAME = "";
	private static String SINGLE_INSTANCE_LOCK_FILE_NAME = "";
	private static String NEW_REGISTRATIONS_MONITORED_DIRECTORY_NAME = "";
	private static String newRegistrationsMonitoredDirectoryName = null;
	/**
	 * The second constructor argument makes the timer thread a daemon, so an active registration
	 * scan does not keep the JVM alive after the event loop exits.
	 */
	private Timer monitorNewRegistrationsTimer = new Timer("Monitor New Registrations Directory Timer", true);
	protected RegistrationProcessor registrationProcessor = null;
	
	/**
	 * These two flags are read by initializeUI and initMacOSX to decide how the window appears,
	 * which notifications are posted, and whether the app is added to the login items.
	 */
	public static boolean isNewInstallation = false;
	public static boolean isUpgraded = false;
	
	/**
	 * Path and password are copied into the static fields below by the static block and handed out
	 * through the public getters.
	 */
	private static String TRUSTSTORE_FILE_PATH = "";
	private static String trustStoreFilePath = null;
	private static final String TRUSTSTORE_PASSWORD = "talveno desktop client rocks";
	private static String trustStorePassword = null;
	
	static {
		// Lowercasing first lets a name such as "Mac OS X" match the prefix.
		MAC_OS_X = System.getProperty("os.name").toLowerCase().startsWith("mac os x");

		// Must follow the OS check, because the choice of directory depends on MAC_OS_X.
		dataDir = getDataHomeDir();
		
		TALVENO_LOG_FILE_NAME = dataDir + "/.talveno/log/talveno.log";
		DERBY_STREAM_ERROR_FILE_NAME = dataDir + "/.talveno/log/derby.log";
		SINGLE_INSTANCE_LOCK_FILE_NAME = dataDir + "/.talveno/TalvenoThickClient.lck";
		NEW_REGISTRATIONS_MONITORED_DIRECTORY_NAME = dataDir + "/.talveno/reg";
		TRUSTSTORE_FILE_PATH = dataDir + "/.talveno/truststore";

		// Set here, during class loading, so that the property is already in place when
		// initializeSpring later builds the database context.
		System.setProperty("derby.stream.error.file", DERBY_STREAM_ERROR_FILE_NAME);
		setNewRegistrationsMonitoredDirectoryName(NEW_REGISTRATIONS_MONITORED_DIRECTORY_NAME);
		setTrustStoreFilePath(TRUSTSTORE_FILE_PATH);
		setTrustStorePassword(TRUSTSTORE_PASSWORD);
		
		// From here on, any code that reads user.home gets the data directory; the java
		// information logged by logJavaInfo shows this replaced value.
		System.setProperty("user.home", dataDir);
		
		Class<ThickClient> main = getMainClass();
		// The log4j configuration is rewritten and applied before the logger below is fetched, so
		// the first log line already goes to the file under dataDir.
		updateLog4jConfiguration(main, TALVENO_LOG_FILE_NAME);

		logger = Logger.getLogger(ThickClient.class);
	}
 
	/**
	 * When a context is given it is registered with the service factory; main passes null because
	 * initializeSpring has already registered one. Any exception during the steps below is logged
	 * and the process exits with status -1.
	 */
	public ThickClient(Display display, ApplicationContext applicationContext) {
		try {
			this.display = display;
			if (applicationContext != null) {
				new ServiceFactoryImpl(applicationContext); //register the given Spring context with the service factory
			}
			// Created before monitorNewRegistrationsDirectory is called from main, because the
			// timer task uses it.
			registrationProcessor = new RegistrationProcessor();

			// perform initialization
			initializationService = ServiceFactoryImpl.getInstance().getInitializationService();
			initializationService.doInitialize();

			// Must run before initializeMainController, which takes the subscriptions and
			// transfers panels from mainDialog, the dialog that initializeUI creates.
			initializeUI();

			initializeMainController();
			
			initializationService.cleanPreviousUpdates();
			initializationService.processUpdateOnStartup();

			// On OS X this can throw if the app is installed in an unsupported place, which ends
			// startup through the catch below.
			initOSPlatform();

			initUpdateChecker();

			ServiceFactoryImpl.getInstance().getPackageCreationRuleService().init();
			
			//start monitoring all watch folders
			ServiceFactoryImpl.getInstance().getUploadDirectoriesMonitoringService().startMonitoringAllSubscriptions();

		} catch (Exception e) {
			logger.error("System initialization error: ", e);
			// System.exit runs shutdown hooks, including the one from lockInstance that releases
			// and deletes the lock file.
			System.exit(-1);
		}
	}

	/**
	 * Gives the controller the two panels and their tables, then starts pending-transfer and
	 * delivery-status processing and schedules the download and provider-info polls; mainDialog
	 * must already exist.
	 */
	private void initializeMainController() throws Exception {
		MainController mainController = ServiceFactoryImpl.getInstance().getMainController();
		mainController.init();
		SubscriptionsPanel subscriptionsPanel = mainDialog.getSubscriptionsPanel();
		mainController.setSubscriptionsPanel(subscriptionsPanel);
		mainController.setSubscriptionsTable(subscriptionsPanel.getSubscriptionsTable());
		TransfersPanel transfersPanel = mainDialog.getTransfersPanel();
		mainController.setTransfersPanel(transfersPanel);
		mainController.setTransfersTable(transfersPanel.getTransfersTable());
		mainController.startProcessingPendingTransfers();
		mainController.startProcessingUploadDeliveryStatuses();
		mainController.schedulePollForNewDownloadTransfers();
		mainController.schedulePollForProviderInfo();
		mainController.setTrayItemNotificationService(TrayItemNotificationServiceImpl.getInstance());
	}

	/**
	 * Runs on the UI thread and blocks it; display.sleep waits for the next OS event whenever the
	 * queue is empty, so the isRunning check only happens after an event has been dispatched.
	 */
	public void startReadAndDispatchLoop() {
		// Event loop runs until isRunning is cleared and then terminates
		while (isRunning) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		terminate();
	}

	/**
	 * Static so that it can be called without an instance; exiting runs the shutdown hooks, which
	 * release the single-instance lock.
	 */
	public static void terminate() {
		Display.getDefault().dispose();
		System.exit(0);
	}

	protected void initializeUI() {
		// Three icon sizes are supplied so that the platform can choose the one that fits each
		// place it shows the window icon.
		Image[] images = new Image[3];

		if ( display == null) {
			display = new Display ();
		}

		shell = new Shell(display);
		shell.setText(Messages.getString("ThickClient.title"));
		images[0] = new Image(display, ImageDataInitializer.getTalvenoIcon());
		images[1] = new Image(display, ImageDataInitializer.getTalvenoIcon32());
		images[2] = new Image(display, ImageDataInitializer.getTalvenoIcon64());

		// Hide the shell instead of closing it
		Listener minimizeOnCloseListener = new Listener () {
			public void handleEvent (Event event) {
				// Cancelling the close event keeps the shell and the application alive; the window
				// is only hidden, and the tray item remains.
				event.doit = false;
				shell.setVisible (false);
			}
		};
		
		display.addListener(SWT.Close, minimizeOnCloseListener);
		shell.addListener(SWT.Close, minimizeOnCloseListener);

		shell.setImages(images);
		// Limits how far the user can shrink the main window.
		shell.setMinimumSize(600, 325);

		// Find the primary monitor size
		Rectangle clientArea = display.getPrimaryMonitor().getClientArea();

		// set the default size of the dialog, which will adjust the spaces
		// between the sections of our main dialog
		int mainDialogWidth = Math.min(1200, Math.max(1000, clientArea.width - 80));
		// The 40,40 origin pairs with the 80 subtracted above, leaving a 40-pixel margin on each
		// side when the width is not clamped.
		shell.setBounds(40, 40, mainDialogWidth, 350);
		
		FillLayout shellLayout = new FillLayout();
		shellLayout.marginHeight = 5;
		shellLayout.marginWidth = 5;
		shell.setLayout(shellLayout);

		// Builds the tabbed main dialog inside the shell; the tray notification service is
		// initialised only after this.
		instantiateMainDialog();
		
		// The tray service must be bound to the tray item before the notifications below are
		// posted.
		TrayItemNotificationServiceImpl.getInstance().init(ThickClientTrayItem.getInstance());
		// Disposing the shell also disposes the tray item, so the tray icon does not outlive the
		// window.
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				// Dispose tray
				ThickClientTrayItem.getInstance().dispose();
			}
		});
		
		// Only a fresh installation shows the window at startup. Off OS X the shell is first
		// hidden and minimised and then restored, forced active and focused; on OS X only the
		// restore step runs.
		if (isNewInstallation) {
			if (!MAC_OS_X) {
				mainDialog.getShell().setVisible(false);
				mainDialog.getShell().setMinimized(true);
			}

			mainDialog.getShell().setVisible(true);
			mainDialog.getShell().setMinimized(false);
			mainDialog.getShell().forceActive();
			mainDialog.getShell().forceFocus();
			// Under GTK, showing the shell minimized leaves the tables of the hidden tab with
			// columns of no width; laying the whole shell out again restores them.
			mainDialog.getShell().layout(true, true);
		}
		
		// An upgrade takes precedence over the normal "running in tray" notice. A new installation
		// that is not an upgrade posts neither notice.
		if (isUpgraded) {
            TrayItemNotificationServiceImpl.getInstance().postUpgradePerformedNotification(
                    new Notification.Builder().severity(Notification.Severity.INFO).text(Messages.getString("ThickClient.upgradedNotification.text")).
                            message(Messages.getString("ThickClient.upgradedNotification.message")).build());  //informational message saying that there was an upgrade
            TrayItemNotificationServiceImpl.getInstance().refreshTrayIcon();
		} else if (!isNewInstallation) {
            TrayItemNotificationServiceImpl.getInstance().postGenericNotification(
                    new Notification.Builder().severity(Notification.Severity.INFO).text(Messages.getString("ThickClient.runningInTrayNotification.text")).
                            message(Messages.getString("ThickClient.runningInTrayNotification.message")).build());  //informational message saying that the client is running in the tray
            TrayItemNotificationServiceImpl.getInstance().postSubscriptionStatusChangedNotification(null, false);// do notification for offline subscriptions
            TrayItemNotificationServiceImpl.getInstance().refreshTrayIcon();
        }
		
		ImageDataInitializer.initializeDialogValidationErrorMarker();
	}

	/**
	 * The display Close handler disposes the display and exits, which runs the lock-releasing
	 * shutdown hook. The Mac-only setup runs only when MAC_OS_X is set.
	 */
	protected void initOSPlatform() throws Exception {
		//Handler for closing of the display
		display.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				display.dispose();
				System.exit(0);
			}
		});

		if(MAC_OS_X) {
			initMacOSX();
		}
	}

	/**
	 * Waits for the process to end, then reads its standard output line by line, ending each line
	 * with a newline; standard error is not read. Any failure is rethrown unchanged to the caller.
	 */
	private String executeCommand(String[] command) throws Exception {
		StringBuffer output = new StringBuffer();
		try {
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			BufferedReader reader = 
					new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = "";			
			while ((line = reader.readLine())!= null) {
				output.append(line + "\n");
			}
		} catch(Exception e) {
			throw e;
		}
		return output.toString();
	}
	
	protected void verifyRunningSupportedMacOsXConfiguration() throws Exception {
		try {
			// execute command to get path to current process executable
			String[] command = new String[3];
			command[0] = "/bin/sh";
			command[1] = "-c";
			// The pipeline lists all processes, keeps the lines that contain the application name,
			// takes only the first of them, and prints fields four to ten joined by single spaces,
			// so a path with up to six spaces is kept whole.
			command[2] = "ps -xa | grep \""
						 + DESKTOP_CLIENT_APPLICATION_NAME
						 + "\" | awk 'NR==1' | awk '{print $4\" \"$5\" \"$6\" \"$7\" \"$8\" \"$9\" \"$10}';";
			String processPath = executeCommand(command);
			// need to remove anything after '.app'
			processPath = processPath.substring(0, processPath.indexOf(".app") + 4);
			
			// file path should look like: 
			// "/Applications/<Messages.getString("ThickClient.osx.appName")>.app"
			
			boolean supportedConfiguration = true;	// innocent until proven guilty	
			String errorTitle = "";
			String errorMessage = "";
			// The first failing rule picks the message: a bundle outside /Applications/ is
			// reported before a renamed bundle.
			if (!processPath.startsWith("/Applications/")) {
				supportedConfiguration = false;
				errorTitle = Messages.getString("ThickClient.osx.unsupported.install.dialog.title");
				errorMessage = String.format(Messages.getString("ThickClient.osx.unsupported.install.dialog.msg.not.in.apps.folder"),
						                     Messages.getString("ThickClient.osx.appName"));
			} 
			else if (!processPath.matches(".+" + Messages.getString("ThickClient.osx.appName") + "\\.app/?$")) {
				supportedConfiguration = false;
				errorTitle = Messages.getString("ThickClient.osx.unsupported.install.dialog.title");
				errorMessage = String.format(Messages.getString("ThickClient.osx.unsupported.install.dialog.msg.renamed"),
		                     Messages.getString("ThickClient.osx.appName"));
			}
			// if it is not running off of apps folder, or if the app was renamed,
			// then show an error to the user
			if (!supportedConfiguration) {
				MessageBox dialog = new MessageBox (shell, SWT.ICON_ERROR | SWT.OK);
				dialog.setText(errorTitle);
				dialog.setMessage(errorMessage);
				dialog.open();
				// Thrown after the dialog closes so that initMacOSX stops, and the constructor
				// then logs and exits with -1.
				throw new Exception("detected unsupported Mac OSX configuration");
			}
		} catch (Exception e) {
			logger.error("Error verifying correct Mac OSX configuration", e);
			throw e;
		}
	}
	
	/**
	 * Verification runs first, so no file-open handler, menu handler or login item is set up for
	 * an unsupported installation.
	 */
	protected void initMacOSX() throws Exception {
		verifyRunningSupportedMacOsXConfiguration();
		
		//ensure file association open request handling from finder
		display.addListener(SWT.OpenDocument, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // A Finder open request carries the file path in event.text; it is rewritten as
                // the "-open" arguments and passed to the same processor as command-line
                // arguments, marked as the primary instance.
                String filePath = event.text;
                logger.debug("received file open request: " + filePath);
                
                String[] args = new String[2];
                args[0] = "-open";
                args[1] = filePath;
                
                executeCommandProcessors(args, true);
            }
        });
		
		//Hook up the application menu items on Apple
		Menu menu = display.getSystemMenu();
		// getSystemMenu returns null on platforms without an application menu; in that case only
		// an error is logged.
		if (menu != null)
		{
			MenuItem MacOSXPreferences = getMenuItem(menu, SWT.ID_PREFERENCES);
			MacOSXPreferences.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent e) 
				{	
					// Uses the shared lazily created dialog, so repeated menu selections reopen
					// the same instance.
					PreferencesDialog preferencesDialog = ThickClient.getPreferencesDialog();
					preferencesDialog.open();
				}
			});

			MenuItem MacOSXAbout = getMenuItem(menu, SWT.ID_ABOUT);
			MacOSXAbout.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent e)
				{			
					AboutDialog.getInstance(shell);
				}
			});
			
			MenuItem MacOSXQuit = getMenuItem(menu, SWT.ID_QUIT);
			MacOSXQuit.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Only clears the flag; startReadAndDispatchLoop notices it after the next
					// dispatched event and then calls terminate.
					isRunning = false;
				}
			});
		}
		else
		{
			logger.error("failed to get system menu, unable to initialize About and Quit menu item handlers");
		}
        
		// Adds the app to the login items only on the first run after installation, so later
		// starts do not add it again.
		if (isNewInstallation) {
		    //application is running on OS X for first time after being installed, add this app to list of ones launched on login
		    MacStartupItems.getStartupItemsInstance().addThisApp();
		}
	}

	/**
	 * Hides the shell while MainDialog builds its contents. The selection listener below matches
	 * tabs by their localized title and casts the tab to the matching panel class to give focus to
	 * that panel's table.
	 */
	protected void instantiateMainDialog() {
		shell.setVisible(false);
		
		mainDialog = new MainDialog(shell);

		mainDialog.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				CTabItem selectedTab = (CTabItem)event.item;
				if (selectedTab.getText().equals(Messages.getString("SubscriptionsPanel.title"))) {
					SubscriptionsPanel feedsPanel = (SubscriptionsPanel)selectedTab;
					feedsPanel.getSubscriptionsTable().getTable().setFocus();
				}
				if (selectedTab.getText().equals(Messages.getString("TransfersPanel.title"))) {
					TransfersPanel transfersPanel = (TransfersPanel)selectedTab;
					transfersPanel.getTransfersTable().getTable().setFocus();
				}
			}
		});
		
		// Opens the dialog built above; the shell's visibility afterwards is left to MainDialog.
		mainDialog.open();
	}

	/**
	 * Each setter returns the checker itself, so the chain wires the HTTPS, version and tray
	 * services and then runs one update check at startup.
	 */
	protected void initUpdateChecker()
	{
		new UpdateChecker().setHttpsService(ServiceFactoryImpl.getInstance().getHttpsService()).setVersionService(
		        ServiceFactoryImpl.getInstance().getVersionService()).setTrayItemNotificationServiceImpl(
                TrayItemNotificationServiceImpl.getInstance()).checkForUpdate();
	}

    protected static String getJavaProperty(final String propertyName) {
        try {
            return AccessController.doPrivileged(new PrivilegedAction<String>() {
                @Override
                public String run() {
                    // An unset property yields the text "null", which keeps the lines in
                    // logJavaInfo aligned instead of failing.
                    return System.getProperty(propertyName, "null");
                }
            });
        } catch(SecurityException se) {
            logger.error("error reading java property", se);
            // On a SecurityException the exception message is returned in place of the value, so
            // the log line shows the reason.
            return se.getMessage();
        }
    }
    
    /**
     * Only called from main, after the static block has set the logger.
     */
    protected static void logJavaInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n------------------ Java Information ------------------\n");
        sb.append("java.version:         " + getJavaProperty("java.version")).append("\n");
        sb.append("java.runtime.version: " + getJavaProperty("java.runtime.version")).append("\n");
        sb.append("java.vendor:          " + getJavaProperty("java.vendor")).append("\n");
        sb.append("java.home:            " + getJavaProperty("java.home")).append("\n");
        sb.append("java.class.path:      " + getJavaProperty("java.class.path")).append("\n");
        sb.append("os.name:              " + getJavaProperty("os.name")).append("\n");
        sb.append("os.arch:              " + getJavaProperty("os.arch")).append("\n");
        sb.append("os.version:           " + getJavaProperty("os.version")).append("\n");
        sb.append("user.name:            " + getJavaProperty("user.name")).append("\n");
        sb.append("user.home:            " + getJavaProperty("user.home")).append("\n");
        sb.append("user.dir:             " + getJavaProperty("user.dir")).append("\n");

        logger.info(sb);
    }

	public static void main(String[] args) throws Exception {
        // Creates dataDir and its log subdirectory before the first log line is written and before
        // Spring starts.
        createDataDirectories(dataDir);

        logger.info(Messages.getString("ThickClient.title") + " " + Messages.getString("ThickClient.version"));
        // Catches exceptions thrown on any thread that has no handler of its own, so they reach
        // the log file instead of only standard error.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable t) {
                logger.error("uncaught exception", t);
            }

        });

		logJavaInfo();

		// init spring framework
		initializeSpring();
		
		//ensure only one instance of this app runs at a time
		boolean isPrimaryInstance = lockInstance(SINGLE_INSTANCE_LOCK_FILE_NAME);

		//process command args, telling the processor whether this is the primary instance
		executeCommandProcessors(args, isPrimaryInstance);

		// monitor new registrations path, only if the one and only instance locked it
		if (isPrimaryInstance) {
			// Both arguments are null: initializeUI creates the Display, and initializeSpring has
			// already registered the context.
			ThickClient thickClient = new ThickClient(null, null);
			// A delay of 0 runs the first scan at once; later scans are scheduled by the task
			// itself.
			thickClient.monitorNewRegistrationsDirectory(0);

			thickClient.startReadAndDispatchLoop();
		}
	}

	/**
	 * The class whose resources hold log4j.xml. The bottom stack frame is no help: its getClass()
	 * is StackTraceElement, a java.base class that finds no application resource on JDK 9 and
	 * later, and under a launcher such as mvn exec:java that frame is not the client's at all.
	 */
	protected static Class getMainClass() {
	    return ThickClient.class;
	}

	/**
	 * Each run schedules the next one a second after it finishes, so runs never overlap. The catch
	 * keeps an exception from ending the Timer thread, which would stop all later scans; once
	 * isRunning is false, no further run is scheduled.
	 */
	protected void monitorNewRegistrationsDirectory(int delay) {
		monitorNewRegistrationsTimer.schedule(new TimerTask() {
			public void run() {
				try {
					registrationProcessor.processNewRegistrations();
				} catch (Exception e) {
					logger.error("error processing in monitoring/processing new registrations", e);
				}
				
				if (isRunning) {
					monitorNewRegistrationsDirectory(1 * 1000);
				}
			}
		}, delay);
	}
	
	/**
	 * Empty arguments do nothing; any non-empty argument list is treated as an activation request.
	 */
	public static void executeCommandProcessors(String[] args, boolean isPrimaryInstance) {
		//process command args
		if (args.length > 0) {
			//new Activation template request encountered
			RegistrationProcessor.newActivation(args, isPrimaryInstance);				
		}
	}
	
	public static boolean isTestMode() {
		return testMode;
	}

	public static void setTestMode(boolean testMode) {
		ThickClient.testMode  = testMode;
	}
	
	/**
	 * Initialize Spring Framework and context
	 */
    protected static void initializeSpring() {
        // Both context files are loaded into one context, and the service factory receives it.
        ApplicationContext applicationContext = new ClassPathXmlApplicationContext(new String[]{"/META-INF/applicationContext-db.xml", "/META-INF/applicationContext-main.xml"});
        new ServiceFactoryImpl(applicationContext);
    }

	public static Shell getShell() {
		return shell;
	}

	public Display getDisplay() {
		return display;
	}

	/**
	 * Ensure that only one instance of this app runs at a time
	 * @param lockFile path of the lock file
	 * @return true if the lock file was locked by this instance
	 */
	protected static boolean lockInstance(final String lockFile) {
		try {
			final File file = new File(lockFile);
			// The file is created if it does not exist. On success the file stays open, because
			// closing its channel would release the lock.
			final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
			// tryLock returns null when another process holds the lock. An overlapping lock inside
			// this same JVM throws instead, and the catch below also returns false for that.
			final FileLock fileLock = randomAccessFile.getChannel().tryLock();
			if (fileLock != null)
			{
			    // The hook releases the lock, closes the file and deletes it at JVM exit,
			    // including exits through System.exit.
			    Runtime.getRuntime().addShutdownHook(new Thread() 
			    {
			        public void run()
			        {
			        	try 
			        	{
			        		fileLock.release();
			        		randomAccessFile.close();
			        		file.delete();
			        	}
			        	catch (Exception e) {
			        		logger.warn("unable to remove lock file: "+ lockFile , e);
			        	}
			        }
			    });
				return true;
			}
			randomAccessFile.close();
		} catch (Exception e) {
			logger.error("unable to create and/or lock file: " + lockFile, e);
		}

		return false;
	}

	/**
	 * Linear search by SWT item ID; returns null when no item has that ID.
	 */
	protected MenuItem getMenuItem(Menu menu, int id){
		MenuItem []items = menu.getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getID() == id){
				return items[i];						
			}
		}
		return null;
	}

	public static String getNewRegistrationsMonitoredDirectoryName() {
		return newRegistrationsMonitoredDirectoryName;
	}

	public static void setNewRegistrationsMonitoredDirectoryName(String newRegistrationsMonitoredDirectoryName) {
		ThickClient.newRegistrationsMonitoredDirectoryName = newRegistrationsMonitoredDirectoryName;
	}

	public static String getTrustStoreFilePath() {
		return trustStoreFilePath;
	}

	public static void setTrustStoreFilePath(String trustStoreFilePath) {
		ThickClient.trustStoreFilePath = trustStoreFilePath;
	}

	public static String getTrustStorePassword() {
		return trustStorePassword;
	}

	public static void setTrustStorePassword(String trustStorePassword) {
		ThickClient.trustStorePassword = trustStorePassword;
	}

	public static void setMacOSX(boolean isMacOSX) {
		MAC_OS_X = isMacOSX;
	}

	protected static PreferencesDialog preferencesDialog = null;
	/**
	 * Built once on first use with the current shell as parent; later calls return the same dialog
	 * together with its configuration service.
	 */
	public static PreferencesDialog getPreferencesDialog()
	{
		if (null == preferencesDialog)
		{
			preferencesDialog = new PreferencesDialog(shell);
			preferencesDialog.setConfigurationService(
					ServiceFactoryImpl.getInstance().getConfigurationService());
		}

		return preferencesDialog;
	}

	protected static HelpDialog helpDialog = null;
	/**
	 * Built once on first use with the shell current at that moment; later calls return the same
	 * dialog.
	 */
	public static HelpDialog getHelpDialog()
	{
		if (null == helpDialog)
		{
			helpDialog = new HelpDialog(shell);
		}

		return helpDialog;
	}
	
	/**
	 * Called from the static block. Every non-Mac system takes the registry branch; where the REG
	 * command is missing or yields no value, the result is null and user.home is used instead.
	 */
	protected static String getDataHomeDir() {
		String dataHomeDirectoryString = null;
		
		if (!MAC_OS_X && !testMode) {
			//On Windows, the data root directory is recorded in the registry, use this 
			dataHomeDirectoryString = getWindowsDataDirectory();
			if (dataHomeDirectoryString == null) {
				dataHomeDirectoryString = System.getProperty("user.home");
			}
		} else {
			//On OS X or in test mode, use user.home
			dataHomeDirectoryString = System.getProperty("user.home");
		}
		
		return dataHomeDirectoryString;
	}
	
    protected static String getWindowsDataDirectory() {
        try {
            // REG QUERY prints the key path on one line and the matching value on the next, so the
            // line after the one ending with this path is the one parsed.
            String location = "HKEY_CURRENT_USER\\Software\\Talveno\\" + DESKTOP_CLIENT_APPLICATION_NAME;
            String[] cmd = {"REG", "QUERY", location, "/v", WINDOWS_DATA_DIRECTORY_KEY};
            Process process  = Runtime.getRuntime().exec(cmd);
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            process.waitFor();
            String line = null;
            while((line = input.readLine()) != null)
            {
                if(line.endsWith(location))
                {
                    // If the key line is the last line, readLine returns null and the matcher
                    // throws, which the catch below turns into a null result.
                    String dataDir = parseRegistryQueryResult(input.readLine());
                    if ((dataDir != null))
                    {
                        return dataDir;
                    }
                }
            }
            return null;
        } catch(Throwable throwable) {
            // The logger does not exist yet during class loading, so the stack trace goes to
            // standard error.
            throwable.printStackTrace();
            return null;
        }        
    }


    
    /**
     * mkdirs also creates any missing parents, so the log directory call creates the hidden
     * subdirectory too. Return values are ignored, so a failure here only shows up later when
     * files are written.
     */
    protected static void createDataDirectories(String baseDataDirString) {
        File baseDataDir = new File(baseDataDirString);
        File logDir = new File(baseDataDirString + "/.talveno/log");

        baseDataDir.mkdirs();
        logDir.mkdirs();
    }

    protected static String parseRegistryQueryResult(String input) {
        // The line must start with whitespace, then the value name, then REG_SZ. For example "
        // Data Home Directory    REG_SZ    D:\Data " yields "D:\Data", while values of any other
        // registry type give null.
        String regex = "^\\s+" + WINDOWS_DATA_DIRECTORY_KEY + "\\s+REG_SZ\\s+(.+)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);

        if(matcher.matches()) {
            return matcher.group(1).trim();
        } else {
            return null;
        }
    }


    /**
     * If the configuration cannot be read, log4j is not configured here. Otherwise the edited
     * document is passed to DOMConfigurator.
     */
    private static void updateLog4jConfiguration(Class main, String logFile) {
        Document log4jConfigXML = null;
        
        try {
            // The leading slash makes the resource path absolute from the classpath root rather
            // than relative to the package of main.
            InputStream configStream = main.getResourceAsStream("/com/talveno/mobilize/jte/log4j.xml");
            try {
                log4jConfigXML = loadXMLFromStream(configStream);
            } catch(Exception e) {
                // the logger is not created yet at this point
                System.out.println("Unable to read initial logger configuration file 'log4j.xml' : " + e.getMessage());
            } finally {
                if (configStream != null) {
                    configStream.close();
                }
            }
        }
        catch (IOException e) {
            // Reached only when closing the stream fails; a read failure is reported by the inner
            // catch.
            System.out.println("Error: Cannot laod configuration file ");
        }

        //
        // set the value of the <param name="File" value="[logfile]/> element of the XML
        //
        if (log4jConfigXML != null) {
            List<Element> elements = log4jConfigXML.getRootElement().getChildren();
            boolean found = false;

            if (elements != null && elements.size() > 0) {
                for(Element element : elements) {
                    if (element.getName().equals("appender")) {
                        List<Element> appenderElements = element.getChildren();

                        for(Element appenderElement : appenderElements) {
                            if (appenderElement.getName().equals("param") && appenderElement.getAttribute("name").getValue().equals("File")) {
                                // Backslashes become forward slashes, for example
                                // "D:\Data/.talveno/log/talveno.log" becomes
                                // "D:/Data/.talveno/log/talveno.log". Only the first File param
                                // of the first appender that has one is changed.
                                String logFileNameWithForwardSlashes = TALVENO_LOG_FILE_NAME.replaceAll("\\\\", "/");
                                appenderElement.setAttribute("value", logFileNameWithForwardSlashes);
                                found = true;
                                break;
                            }
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            }

            try {
                // A failed conversion is printed and log4j is left without this configuration.
                DOMConfigurator.configure(convertToDOM(log4jConfigXML).getDocumentElement());
            } catch (JDOMException e) {
                e.printStackTrace();
            }
        }
    }
	
	private static Document loadXMLFromStream(InputStream is) throws IOException, JDOMException {
	    SAXBuilder builder = new SAXBuilder();
	    // These Xerces features stop the parser from loading a DTD named in the DOCTYPE, so
	    // log4j.xml parses without the DTD file being available.
	    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
	    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

	    Document doc = builder.build(is);

	    return doc;
	}

    private static org.w3c.dom.Document convertToDOM(Document jdomDocument) throws JDOMException {
        // jdom's DOMOutputter reaches the JDK's parser classes by reflection, which JDK 9 and later
        // refuse; the document goes through the JDK's parser as text instead.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Serialising the JDOM tree and reparsing the text yields a W3C DOM document; external
            // DTD loading is turned off again for the same reason as in loadXMLFromStream.
            return factory.newDocumentBuilder().parse(
                    new InputSource(new StringReader(new XMLOutputter().outputString(jdomDocument))));
        } catch (Exception e) {
            // Wrapped in JDOMException so that updateLog4jConfiguration handles it in its existing
            // catch.
            throw new JDOMException("cannot convert the log4j configuration", e);
        }
    }

}
