/*
 * Builds and runs a modal SWT preferences dialog with three groups: general settings (download
 * concurrency, a transfer-age filter and log retention), proxy settings and authentication
 * retries. The build methods read their initial values from configurationService, so
 * setConfigurationService must be called before open(). open() builds the form only when no shell
 * exists, and close() disposes it, so each reopen reloads the values. The transfer-filter and
 * log-retention widgets write to the service as soon as they change, while save() writes the
 * concurrency, proxy and retry values and then stores the configuration. validate() creates
 * validating wrappers around five text fields the first time it runs, and the enable/disable
 * helpers hide their decorations only once those wrappers exist.
 */
package com.talveno.mobilize.jte.preferences;

import com.richclientgui.toolbox.validation.ValidatingField;
import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.control.EnhancedStringValidationToolkit;
import com.talveno.mobilize.jte.dialog.CloseDialogShellAdapter;
import com.talveno.mobilize.jte.dialog.CloseableDialog;
import com.talveno.mobilize.jte.dialog.DialogBase;
import com.talveno.mobilize.jte.preferences.listeners.PreferencesCancelListener;
import com.talveno.mobilize.jte.preferences.listeners.PreferencesOkListener;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration;
import com.talveno.mobilize.jte.service.AuthRetryConfiguration.AuthRetrySetting;
import com.talveno.mobilize.jte.service.ConfigurationService;
import com.talveno.mobilize.jte.service.ProxyConfiguration;
import com.talveno.mobilize.jte.service.ProxyConfiguration.ProxySetting;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Every widget is kept in a field because save(), validate() and the enable/disable helpers read
 * the widgets after the build methods have returned.
 */
public class PreferencesDialog extends DialogBase implements CloseableDialog
{
	// defines the text width of the text fields
	private static final int TEXT_FIELD_WIDTH = 200;
	/**
	 * Pixel width hint for the retry interval and retry attempts boxes.
	 */
	private static final int AUTH_TEXT_FIELD_WIDTH = 60;
	/**
	 * Character limit for the proxy server, username and password boxes and for the retry attempts
	 * box.
	 */
	private static final int MAX_TEXT_CHARACTER_LENGTH = 256;
	/**
	 * Pixel width hint for the proxy port box, whose text limit is five characters.
	 */
	private static final int FIVE_DIGIT_TEXT_FIELD_WIDTH = 40;
	/**
	 * Used when the stored auth retry configuration has a null interval. It is a string because it
	 * goes straight into a Text widget and save() passes the widget text on as a string.
	 */
	private static final String MIN_AUTH_RETRY_INTERVAL = "5";
	/**
	 * Used when the stored auth retry configuration has a null attempt count.
	 */
	private static final String MIN_AUTH_RETRY_ATTEMPTS = "1";
	
	// logging facility
	protected static final Logger logger = Logger.getLogger(PreferencesDialog.class);
	
	/**
	 * Must be set before open() runs init(), because every init method reads from it. Several
	 * listeners also write to it at once, before save() is called.
	 */
	protected ConfigurationService configurationService;
	
	// image
	protected Image icon = null;
	
	// UI components
	// general group components
	protected Spinner downloadConcurrencyField = null;
	/**
	 * Shown when the concurrency spinner is 0 or equals the service maximum, and hidden otherwise.
	 */
	protected Label downloadConcurrencyInfoLabel = null;	
	protected Spinner logRetentionInDaysField = null;	
	protected Label logRetentionInDaysInfoLabel = null;
	/**
	 * Range 1 to 90. It is enabled only while checkTransferFilter is checked.
	 */
	protected Spinner doNotShowTransfersOlderThan = null;
	
	// proxies group components
	protected Button noProxyButton = null;
	
	//auth retries group components
	protected Button noRetriesButton = null;
	protected Button enableRetriesButton = null;
		
	protected Button checkTransferFilter = null;
	protected Button checkLogRetention = null;
	/**
	 * The "max" hint beside the transfer-filter spinner. It is shown only while the typed value is
	 * above 90.
	 */
	protected Label inputHelper = null;

	protected Button manualProxyButton = null;
	// container for the proxy composite
	protected Composite manualProxyComposite = null;
	// container for the retries composite
	protected Composite authRetriesComposite = null;
	protected Label proxyTypeLabel = null;
	protected Combo proxyTypeCombo = null;
	protected Label proxyServerLabel = null;
	
	//auth retries components
	protected Label retryIntervalLabel = null;
	protected Label minutesLabel = null;
	protected Text proxyServerText = null;
	protected Text retryIntervalText = null;
	
	protected Label proxyPortLabel = null;
	protected Text proxyPortText = null;
	protected Button proxyAuthenticationRequiredButton = null;
	protected Label proxyUsernameLabel = null;
	
	
	//auth retries components
	protected Label retryAttemptsLabel = null;
	protected Text proxyUsernameText = null;
	protected Text retryAttemptsText = null;
	
	protected Label proxyPasswordLabel = null;
	protected Text proxyPasswordText = null;
	/**
	 * The username and password labels and texts. They are enabled only when the manual proxy
	 * radio and the authentication checkbox are both selected.
	 */
	protected List<Control> proxyAuthenticationControls = null;
	
	/**
	 * Becomes true once validate() has built the validating fields. close() resets it, so the next
	 * validate() wraps the new shell's text widgets. The helpers check it so they never touch
	 * wrappers that are still null.
	 */
	private boolean validationInitialized;
	protected EnhancedStringValidationToolkit validationToolkit;
	protected ValidatingField<String> proxyServerValidatingField;
	protected ValidatingField<String> proxyUsernameValidatingField;
	protected ValidatingField<String> proxyServerPortValidatingField;
	protected ValidatingField<String> authRetryIntervalValidatingField;
	protected ValidatingField<String> authRetryAtteptsValidatingField;
	
	public PreferencesDialog(Shell parent)
	{
		// The dialog itself takes no style; the shell built in initShell carries the trim and
		// modal style.
		super(parent, SWT.NONE);
	}
	
	/**
	 * The shell must exist first, because the form groups and the button row are both created as
	 * its children.
	 */
	protected void init()
	{
		initShell();
		initFormFields();
		initButtons();
	}
	
	protected void initShell()
	{
		// Display.getCurrent() returns a display only on the UI thread, so init() has to run
		// there.
		icon = new Image(Display.getCurrent(), ImageDataInitializer.getTalvenoIcon());
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		
		shell.setImage(icon);
		shell.setText(Messages.getString("PreferencesDialog.title"));
		
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);
		
		shell.addShellListener(new CloseDialogShellAdapter(this));
	}
	
	protected void initFormFields()
	{
		// A one-column grid, so the groups stack top to bottom in the order they are created
		// below.
		Composite mainContainer = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mainContainer.setLayoutData(gridData);
		mainContainer.setLayout(new GridLayout());
		
		// general
		initGeneralGroup(mainContainer);
		
		// proxies
		initProxiesGroup(mainContainer);
		
		initAuthenticationRetries(mainContainer);
	}
	
	protected void initAuthenticationRetries (Composite mainContainer)
	{
		// Read once at build time. The radios and text boxes show these values until save() writes
		// new ones.
		AuthRetryConfiguration authRetryConfiguration = configurationService.getAuthRetryConfiguration();
		
		Group group = new Group(mainContainer, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(gridData);
		group.setText(Messages.getString("PreferencesDialog.group.headerText.authRetries"));
		group.setLayout(new GridLayout());
				
		Composite highLevelProxiesComposite = new Composite(group, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		highLevelProxiesComposite.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		highLevelProxiesComposite.setLayout(gridLayout);

		noRetriesButton = new Button(highLevelProxiesComposite, SWT.RADIO);
		noRetriesButton.setText(Messages.getString("PreferencesDialog.radio.noRetries"));
		// If the stored setting matches neither constant, both radios start unselected and the
		// helper at the end disables the retry fields.
		noRetriesButton.setSelection(authRetryConfiguration.getAuthRetrySetting() == AuthRetrySetting.NO_AUTH_RETRY);

		enableRetriesButton = new Button(highLevelProxiesComposite, SWT.RADIO);
		enableRetriesButton.setText(Messages.getString("PreferencesDialog.radio.enableRetries"));
		enableRetriesButton.setSelection(authRetryConfiguration.getAuthRetrySetting() == AuthRetrySetting.ENABLE_AUTH_RETRY);

		// SWT sends Selection to the radio losing selection as well as the one gaining it. Acting
		// only when getSelection() is true runs the helper once per switch.
		Listener authRetriesOptionSelectionListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (((Button) event.widget).getSelection()) {
					enableOrDisableAuthRetriesOptions();
				}
			}
		};

		noRetriesButton.addListener(SWT.Selection, authRetriesOptionSelectionListener);
		enableRetriesButton.addListener(SWT.Selection, authRetriesOptionSelectionListener);
		
		authRetriesComposite = new Composite(group, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The retry fields are indented 20 pixels under the radios.
		gridData.horizontalIndent = 20;
		authRetriesComposite.setLayoutData(gridData);
		// Four columns. Row one holds the interval label, the interval text and the minutes label
		// spanning two cells. Row two holds the attempts label and the attempts text spanning
		// three.
		gridLayout = new GridLayout(4, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 5;
		gridLayout.marginRight = 10;
		authRetriesComposite.setLayout(gridLayout);
		
		retryIntervalLabel = new Label(authRetriesComposite, SWT.NONE);
		retryIntervalLabel.setText(Messages.getString("PreferencesDialog.label.retryInterval"));
		retryIntervalText = new Text(authRetriesComposite, SWT.BORDER);
		// The interval box takes at most four characters, for example "9999".
		retryIntervalText.setTextLimit(4);
		retryIntervalText.setText((authRetryConfiguration.getRetryInterval() != null) ? authRetryConfiguration.getRetryInterval() : MIN_AUTH_RETRY_INTERVAL);
		gridData = new GridData();
		gridData.widthHint = AUTH_TEXT_FIELD_WIDTH;
		retryIntervalText.setLayoutData(gridData);
		
		minutesLabel = new Label(authRetriesComposite, SWT.NONE);
		minutesLabel.setText(Messages.getString("PreferencesDialog.label.minutes"));
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalIndent = 15;
		minutesLabel.setLayoutData(gridData);
		
		retryAttemptsLabel = new Label(authRetriesComposite, SWT.NONE);
		retryAttemptsLabel.setText(Messages.getString("PreferencesDialog.label.retryAttempts"));
		retryAttemptsText = new Text(authRetriesComposite, SWT.BORDER);
		retryAttemptsText.setTextLimit(MAX_TEXT_CHARACTER_LENGTH);
		retryAttemptsText.setText((authRetryConfiguration.getRetryAttepts() != null) ? authRetryConfiguration.getRetryAttepts() : MIN_AUTH_RETRY_ATTEMPTS);
		gridData = new GridData();
		gridData.widthHint = AUTH_TEXT_FIELD_WIDTH;
		gridData.horizontalSpan = 3;
		retryAttemptsText.setLayoutData(gridData);
		
		
		// only digits and control keys (arrows, BackSpace, Delete) may be typed
		Listener integerOnlyListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Arrow keys arrive with character 0 and Backspace with a control character, so
				// they pass. Typing "a" sets doit to false and nothing is inserted.
				if (!Character.isISOControl(event.character) && !Character.isDigit(event.character)) {
					event.doit = false;
				}
			}
		}; 
		
		retryIntervalText.addListener(SWT.KeyDown, integerOnlyListener);
		retryAttemptsText.addListener(SWT.KeyDown, integerOnlyListener);
		
		Composite authRetryInformationComposite = new Composite(group, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		authRetryInformationComposite.setLayoutData(gridData);
		gridLayout = new GridLayout(2, false);
		gridLayout.marginTop = 5;
		gridLayout.marginBottom = 5;
		authRetryInformationComposite.setLayout(gridLayout);

		Label editMessageImage = new Label(authRetryInformationComposite, SWT.NONE);
		
		// Tied to the shell's lifetime, so disposing the shell releases it.
		final Image infoImage = new Image(authRetryInformationComposite.getDisplay(), ImageDataInitializer.getWarningIcon20());
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				infoImage.dispose();
			}
		});
		editMessageImage.setImage(infoImage);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		editMessageImage.setLayoutData(gridData);
		
		Label editMessageText = new Label(authRetryInformationComposite, SWT.WRAP);
		editMessageText.setText(Messages.getString("PreferencesDialog.label.authFailuresWarning"));
		// Runs after every child of authRetriesComposite exists, so the retry fields start
		// disabled when retries are off.
		enableOrDisableAuthRetriesOptions();
	}
	
	protected void initGeneralGroup(Composite mainContainer)
	{
		Group group = new Group(mainContainer, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(gridData);
		group.setText(Messages.getString("PreferencesDialog.group.headerText.general"));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginBottom = 5;
		group.setLayout(gridLayout);
		
		// create widgets
		Label downloadConcurrencyLabel = new Label(group, SWT.NONE);
		downloadConcurrencyLabel.setText(Messages.getString("PreferencesDialog.downloadConcurrencyLabel"));

		// The range is 0 to 11. A value above the service maximum is pulled back by the modify
		// listener below.
		downloadConcurrencyField = new Spinner(group, SWT.BORDER);
		// Typing allows two digits, as GTK also cuts the arrows' values to the limit; so the arrows
		// can reach the spinner maximum of 11, and the modify listener clamps to the service's maximum.
		downloadConcurrencyField.setTextLimit(2);
		downloadConcurrencyField.setMinimum(0);
		downloadConcurrencyField.setMaximum(11);
		// Spinner.setSelection keeps the value within 0 to 11.
		downloadConcurrencyField.setSelection(configurationService.getNumberOfConcurrentDownloads());
		
		downloadConcurrencyInfoLabel = new Label(group, SWT.NONE);
		downloadConcurrencyInfoLabel.setText(Messages.getString("PreferencesDialog.downloadConcurrencyOffLabel"));
		// At build time only the zero message can appear; the maximum-reached text is set only by
		// the modify listener.
		downloadConcurrencyInfoLabel.setVisible(downloadConcurrencyField.getSelection() == 0);

		// Only digits and control keys (arrows, Tab, BackSpace, Delete) may be typed: GTK deletes a
		// selected number before verifySpinner could refuse the letter typed over it.
		Listener digitKeyListener = new Listener()
		{
			@Override
			public void handleEvent(Event event)
			{
				if (!Character.isDigit(event.character) && !Character.isISOControl(event.character))
				{
					event.doit = false;
				}
			}
		};
		downloadConcurrencyField.addListener(SWT.KeyDown, digitKeyListener);
		// Runs after the KeyDown filter and checks the text that is about to be inserted,
		// including text that does not come from a key press.
		downloadConcurrencyField.addListener(SWT.Verify, new Listener()
		{
			@Override
			public void handleEvent(Event e) 
			{
				verifySpinner(e);
			}
		});
		
		downloadConcurrencyField.addModifyListener(new ModifyListener() 
		{
			@Override
			public void modifyText(ModifyEvent e) {
				Integer newValue = downloadConcurrencyField.getSelection();
				// Example with a service maximum of 8: 0 shows the off message, 9 is set back to
				// 8, 8 shows the maximum-reached message and 5 hides the label. The clamping
				// branch leaves the label as it was within this call.
				if (newValue == 0) 
				{
					downloadConcurrencyInfoLabel.setText(Messages.getString("PreferencesDialog.downloadConcurrencyOffLabel"));
					downloadConcurrencyInfoLabel.setVisible(true);
				} 
				else if (newValue > configurationService.getMaximumNumberOfConcurrentTransfers())
				{
					downloadConcurrencyField.setSelection(configurationService.getMaximumNumberOfConcurrentTransfers());
				}
				else if (newValue == configurationService.getMaximumNumberOfConcurrentTransfers())
				{
					// The message text takes the service maximum as a format argument.
					downloadConcurrencyInfoLabel.setText(String.format(Messages.getString("PreferencesDialog.downloadConcurrencyMaxSpinnerValueReached"), configurationService.getMaximumNumberOfConcurrentTransfers()));
					downloadConcurrencyInfoLabel.setVisible(true);
				} 
				else 
				{
					downloadConcurrencyInfoLabel.setVisible(false);
				}
			}
		});
		
		// Sits in the first cell of the group's second row, holding the transfer-filter checkbox;
		// the spinner and the hint fill the other two cells.
		Composite highLevelProxiesComposite = new Composite(group, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		highLevelProxiesComposite.setLayoutData(gridData);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		highLevelProxiesComposite.setLayout(layout);
		
		checkTransferFilter = new Button(highLevelProxiesComposite, SWT.CHECK);
		// A stored value of 0 means the filter is off.
		checkTransferFilter.setSelection((configurationService.getDoNotShowTransfersOlderThan() != 0));
		checkTransferFilter.setText(Messages.getString("PreferencesDialog.doNotShowTransfersOlderThanLabel"));
		
		// The helper runs first, so unchecking stores 0. When the box is checked, the spinner's
		// current value is stored right after it is enabled.
		Listener transferFilterCheckedListener = new Listener() 
		{
			@Override
			public void handleEvent(Event event) 
			{
				enableOrDisableTransferTableFilter();
				if (checkTransferFilter.getSelection())
				{
					configurationService.setDoNotShowTransfersOlderThan(doNotShowTransfersOlderThan.getSelection());
				}
			}
		};

		checkTransferFilter.addListener(SWT.Selection, transferFilterCheckedListener);
		
		doNotShowTransfersOlderThan = new Spinner(group, SWT.BORDER);
		doNotShowTransfersOlderThan.setTextLimit(2);
		doNotShowTransfersOlderThan.setMinimum(1);
		doNotShowTransfersOlderThan.setMaximum(90);
		// Example: a stored 0 shows 30 with the box unchecked, while a stored 14 shows 14 with the
		// box checked. This runs before the modify listener is added, so nothing is written back
		// during the build.
		doNotShowTransfersOlderThan.setSelection((configurationService.getDoNotShowTransfersOlderThan() == 0) ? 30 : configurationService.getDoNotShowTransfersOlderThan());
		
		// Hidden at first; validateShowTransfersInput toggles it while the user types.
		inputHelper = new Label(group, SWT.NONE);
		inputHelper.setText(Messages.getString("PreferencesDialog.label.max"));
		inputHelper.setVisible(false);
		
		// The same digit-only key filter as the concurrency spinner.
		doNotShowTransfersOlderThan.addListener(SWT.KeyDown, digitKeyListener);
		doNotShowTransfersOlderThan.addListener(SWT.Verify, new Listener()
		{
			@Override
			public void handleEvent(Event e) 
			{
				verifySpinner(e);
			}
		});		
		
		doNotShowTransfersOlderThan.addModifyListener(new ModifyListener() 
		{
			@Override
			public void modifyText(ModifyEvent e) 
			{
				// The typed text is read, as the spinner's value stays below 91; GTK's deletion
				// step leaves it empty.
				if (doNotShowTransfersOlderThan.getText().isEmpty())
				{
					return;
				}
				// With a text limit of 2 the typed value is at most 99, so parseInt does not
				// overflow here.
				Integer newValue = Integer.parseInt(doNotShowTransfersOlderThan.getText());
				validateShowTransfersInput(newValue);
				// Example: typing 95 shows the hint and stores nothing. Typing 45 stores 45 unless
				// 45 is already stored.
				if (newValue <= doNotShowTransfersOlderThan.getMaximum() && newValue != configurationService.getDoNotShowTransfersOlderThan())
				{
					configurationService.setDoNotShowTransfersOlderThan(newValue);
				}
			}
		});
		
		// When the stored value is 0 the box is unchecked, so this writes 0 to the service again
		// and disables the spinner.
		enableOrDisableTransferTableFilter();
		
		
		Composite highLevelProxiesComposite2 = new Composite(group, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		highLevelProxiesComposite2.setLayoutData(gridData);
		GridLayout layout2 = new GridLayout();
		layout2.marginHeight = 0;
		layout2.marginLeft = 0;
		highLevelProxiesComposite2.setLayout(layout2);
		
		checkLogRetention = new Button(highLevelProxiesComposite2, SWT.CHECK);
		// As with the transfer filter, 0 means log retention is off.
		checkLogRetention.setSelection((configurationService.getLogRetentionInDays() != 0));
		checkLogRetention.setText(Messages.getString("PreferencesDialog.logRetentionInDaysLabel"));
		
		Listener logRetentionCheckedListener = new Listener() 
		{
			@Override
			public void handleEvent(Event event) 
			{
				enableOrDisableLogRetentionFilter();
				if (checkLogRetention.getSelection())
				{
					configurationService.setLogRetentionInDays(logRetentionInDaysField.getSelection());
				}
			}
		};

		checkLogRetention.addListener(SWT.Selection, logRetentionCheckedListener);
		
		logRetentionInDaysField = new Spinner(group, SWT.BORDER);
		logRetentionInDaysField.setTextLimit(2);
		logRetentionInDaysField.setMinimum(1);
		logRetentionInDaysField.setMaximum(30);
		// Range 1 to 30. A stored 0 shows 30 in the disabled spinner.
		logRetentionInDaysField.setSelection((configurationService.getLogRetentionInDays() == 0) ? 30 : configurationService.getLogRetentionInDays());
		
		logRetentionInDaysField.addListener(SWT.KeyDown, digitKeyListener);
		logRetentionInDaysField.addListener(SWT.Verify, new Listener() 
		{
			@Override
			public void handleEvent(Event e) 
			{
				verifySpinner(e);
			}
		});
		
		logRetentionInDaysField.addModifyListener(new ModifyListener() 
		{
			@Override
			public void modifyText(ModifyEvent e) 
			{
				// Reads the spinner's value rather than its text, so the result always stays
				// within 1 to 30.
				Integer newValue = logRetentionInDaysField.getSelection();
				// Writes only when the value differs from what the service holds, so an unchanged
				// value causes no write.
				if (newValue != configurationService.getLogRetentionInDays())
				{
					configurationService.setLogRetentionInDays(newValue);
				}
			}
		});
		
		// Sets the starting enable state. When retention is off, this also writes 0 to the service
		// again.
		enableOrDisableLogRetentionFilter();
	}

	private void validateShowTransfersInput(Integer newValue)
	{
		// Example: 91 shows the hint, while 90 or null hides it.
		if ( (newValue != null) && (newValue > 90))
		{
			inputHelper.setVisible(true);
		}
		else
		{
			inputHelper.setVisible(false);
		}
	}
	
	protected void initProxiesGroup(Composite mainContainer)
	{
		Group group = new Group(mainContainer, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		group.setLayoutData(gridData);
		group.setText(Messages.getString("PreferencesDialog.group.headerText.proxies"));
		group.setLayout(new GridLayout());
		
		Composite highLevelProxiesComposite = new Composite(group, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		highLevelProxiesComposite.setLayoutData(gridData);
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		highLevelProxiesComposite.setLayout(gridLayout);
		
		// The proxy widgets are created first and only filled from this configuration once they
		// all exist.
		ProxyConfiguration proxyConfiguration = configurationService.getProxyConfiguration();
		
		noProxyButton = new Button(highLevelProxiesComposite, SWT.RADIO);
		noProxyButton.setText(Messages.getString("PreferencesDialog.radio.noProxy"));

		manualProxyButton = new Button(highLevelProxiesComposite, SWT.RADIO);
		manualProxyButton.setText(Messages.getString("PreferencesDialog.radio.manualProxy"));
		
		// The same one-call-per-switch pattern as the auth retry radios.
		Listener proxyOptionSelectionListener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (((Button) event.widget).getSelection()) {
					enableOrDisableManualProxyConfigurationOptions();
				}
			}
		};

		noProxyButton.addListener(SWT.Selection, proxyOptionSelectionListener);
		manualProxyButton.addListener(SWT.Selection, proxyOptionSelectionListener);

		// composite for proxy widgets
		manualProxyComposite = new Composite(group, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalIndent = 20;
		manualProxyComposite.setLayoutData(gridData);
		gridLayout = new GridLayout(4, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 5;
		gridLayout.marginRight = 10;
		manualProxyComposite.setLayout(gridLayout);
			
		proxyTypeLabel = new Label(manualProxyComposite, SWT.NONE);
		proxyTypeLabel.setText(Messages.getString("PreferencesDialog.label.proxyType"));
		proxyTypeCombo = new Combo(manualProxyComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Index 0 stands for HTTP and index 1 for SOCKS. The same mapping is used when the form is
		// filled and in save().
		proxyTypeCombo.setItems(new String [] {Messages.getString("PreferencesDialog.comboItem.proxyType.http"), Messages.getString("PreferencesDialog.comboItem.proxyType.socks")});
		gridData = new GridData();
		// The combo fills the rest of its four-column row.
		gridData.horizontalSpan = 3;;
		proxyTypeCombo.setLayoutData(gridData);
		
		proxyServerLabel = new Label(manualProxyComposite, SWT.NONE);
		proxyServerLabel.setText(Messages.getString("PreferencesDialog.label.proxyServer"));
		proxyServerText = new Text(manualProxyComposite, SWT.BORDER);
		proxyServerText.setTextLimit(MAX_TEXT_CHARACTER_LENGTH);
		gridData = new GridData();
		gridData.widthHint = TEXT_FIELD_WIDTH;
		proxyServerText.setLayoutData(gridData);
		
		proxyPortLabel = new Label(manualProxyComposite, SWT.NONE);
		proxyPortLabel.setText(Messages.getString("PreferencesDialog.label.proxyPort"));
		gridData = new GridData();
		// Indents the port label 25 pixels from the server box in the same row.
		gridData.horizontalIndent = 25;
		proxyPortLabel.setLayoutData(gridData);
		proxyPortText = new Text(manualProxyComposite, SWT.BORDER);
		proxyPortText.setTextLimit(5);
		gridData = new GridData();
		gridData.widthHint = FIVE_DIGIT_TEXT_FIELD_WIDTH;
		proxyPortText.setLayoutData(gridData);
		
		// fill remaining cell in gridLayout
		new Label(manualProxyComposite, SWT.NONE);
		
		proxyAuthenticationRequiredButton = new Button(manualProxyComposite, SWT.CHECK);
		proxyAuthenticationRequiredButton.setText(Messages.getString("PreferencesDialog.checkbox.authRequired"));
		gridData = new GridData();
		gridData.horizontalSpan = 3;
		proxyAuthenticationRequiredButton.setLayoutData(gridData);
		// Toggles only the username and password controls; the server, port and type stay as the
		// radio leaves them.
		proxyAuthenticationRequiredButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				enableOrDisableProxyAuthenticationControls();
			}
		});
		
		proxyUsernameLabel = new Label(manualProxyComposite, SWT.NONE);
		proxyUsernameLabel.setText(Messages.getString("PreferencesDialog.label.proxyUserName"));
		proxyUsernameText = new Text(manualProxyComposite, SWT.BORDER);
		proxyUsernameText.setTextLimit(MAX_TEXT_CHARACTER_LENGTH);
		gridData = new GridData();
		gridData.widthHint = TEXT_FIELD_WIDTH;
		gridData.horizontalSpan = 3;
		proxyUsernameText.setLayoutData(gridData);
		
		proxyPasswordLabel = new Label(manualProxyComposite, SWT.NONE);
		proxyPasswordLabel.setText(Messages.getString("PreferencesDialog.label.proxyPassword"));
		proxyPasswordText = new Text(manualProxyComposite, SWT.BORDER);
		proxyPasswordText.setTextLimit(MAX_TEXT_CHARACTER_LENGTH);
		// Shows each typed character of the password as a bullet.
		proxyPasswordText.setEchoChar('\u25CF');
		gridData = new GridData();
		gridData.widthHint = TEXT_FIELD_WIDTH;
		gridData.horizontalSpan = 3;
		proxyPasswordText.setLayoutData(gridData);
		
		// set initial values and enable/disable
		noProxyButton.setSelection(proxyConfiguration.getProxySetting() == ProxySetting.NO_PROXY);
		manualProxyButton.setSelection(proxyConfiguration.getProxySetting() == ProxySetting.MANUAL_PROXY);
			
		// Any type other than SOCKS, null included, selects HTTP.
		proxyTypeCombo.select((proxyConfiguration.getType() == Proxy.Type.SOCKS) ? 1 : 0);
		proxyServerText.setText((proxyConfiguration.getServer() != null) ? proxyConfiguration.getServer() : "");
		// The port is always shown, even when no proxy is used; an unset port shows as its int
		// value, for example "0".
		proxyPortText.setText(String.valueOf(proxyConfiguration.getPort()));
		proxyAuthenticationRequiredButton.setSelection(proxyConfiguration.getIsAuthenticated());
		proxyUsernameText.setText((proxyConfiguration.getUsername() != null) ? proxyConfiguration.getUsername() : "");
		proxyPasswordText.setText((proxyConfiguration.getPassword() != null) ? proxyConfiguration.getPassword() : "");
		
		// Must be built before the helper below, because that helper calls contains() on this
		// list.
		proxyAuthenticationControls = new ArrayList<Control>(Arrays.asList(proxyUsernameLabel, proxyUsernameText, proxyPasswordLabel, proxyPasswordText));
		
		// Disables the whole manual section when "no proxy" is selected. With manual selected, it
		// enables username and password only when authentication is checked.
		enableOrDisableManualProxyConfigurationOptions();
		
		Composite proxyInformationComposite = new Composite(group, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		proxyInformationComposite.setLayoutData(gridData);
		gridLayout = new GridLayout(2, false);
		gridLayout.marginTop = 5;
		gridLayout.marginBottom = 5;
		proxyInformationComposite.setLayout(gridLayout);

		Label editMessageImage = new Label(proxyInformationComposite, SWT.NONE);
		
		// Released by its own dispose listener when the shell is disposed.
		final Image infoImage = new Image(proxyInformationComposite.getDisplay(), ImageDataInitializer.getInfoIcon20());
		shell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				infoImage.dispose();
			}
		});
		editMessageImage.setImage(infoImage);
		gridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		editMessageImage.setLayoutData(gridData);
		
		Label editMessageText = new Label(proxyInformationComposite, SWT.WRAP);
		editMessageText.setText(Messages.getString("PreferencesDialog.label.proxyChangeInfo"));
		
		
	}
	
	public boolean validate()
	{
		// The wrappers are built on the first call after each open, because close() resets the
		// flag and the old text widgets are disposed.
		if (!validationInitialized) {
			validationToolkit = new EnhancedStringValidationToolkit(SWT.RIGHT | SWT.CENTER, 2, true);
			// Each validator is given this dialog.
			proxyServerValidatingField = validationToolkit.createValidatingTextField(proxyServerText, new ProxyServerValidator(this));
			proxyUsernameValidatingField = validationToolkit.createValidatingTextField(proxyUsernameText, new ProxyUsernameValidator(this));
			proxyServerPortValidatingField = validationToolkit.createValidatingTextField(proxyPortText, new ProxyPortValidator(this));
			authRetryIntervalValidatingField = validationToolkit.createValidatingTextField(retryIntervalText, new AuthRetryIntervalValidator(this));
			authRetryAtteptsValidatingField = validationToolkit.createValidatingTextField(retryAttemptsText, new AuthRetryAttemptsValidator(this));
			
			validationInitialized = true;
		}
		
		// All five fields are validated separately, with no short-circuit, so every invalid field
		// shows its decoration at once.
		proxyServerValidatingField.validate();
		proxyUsernameValidatingField.validate();
		proxyServerPortValidatingField.validate();
		authRetryIntervalValidatingField.validate();
		authRetryAtteptsValidatingField.validate();
		
		// True only if all five fields are valid.
		return (proxyServerValidatingField.isValid() && proxyUsernameValidatingField.isValid() && proxyServerPortValidatingField.isValid() && authRetryIntervalValidatingField.isValid() && authRetryAtteptsValidatingField.isValid());
	}

	/**
	 * Refuses any inserted text that does not parse as an integer, such as a letter or a lone
	 * minus sign. A deletion arrives with empty text and is let through: GTK writes each new value
	 * as a deletion of the old text followed by an insertion. For example, typing "7" or deleting
	 * passes, while typing "x" does not. The transfer filter's modify listener skips that empty text;
	 * the others read the spinner's value. Letters are refused on KeyDown before this step.
	 */
	protected void verifySpinner(Event e)
	{
		if (e.text.isEmpty())
		{
			return;
		}
		try 
		{
			Integer.parseInt(e.text);
		} 
		catch (NumberFormatException ex) 
		{
			e.doit = false;
		}
	}
	
	protected void enableOrDisableManualProxyConfigurationOptions()
	{
		// Leaving manual proxy mode hides the three proxy decorations so that disabled fields show
		// no stale errors. The flag check keeps it from touching wrappers that are still null.
		if (!manualProxyButton.getSelection() && validationInitialized) {
			validationToolkit.hideControlDecoration(proxyServerValidatingField);
			validationToolkit.hideControlDecoration(proxyUsernameValidatingField);
			validationToolkit.hideControlDecoration(proxyServerPortValidatingField);
		}
		
		// Disabling the composite alone does not change each child's own enabled state, so each
		// child is also set one by one.
		manualProxyComposite.setEnabled(manualProxyButton.getSelection());
		for (Control control : manualProxyComposite.getChildren())
		{
			// Example: with manual proxy on and authentication off, the server, port and type are
			// enabled while the username and password are disabled.
			if (proxyAuthenticationControls.contains(control))
			{
				if(manualProxyButton.getSelection())
				{
					control.setEnabled(proxyAuthenticationRequiredButton.getSelection());
				}
				else
				{
					control.setEnabled(false);
				}
			}
			else
			{
				control.setEnabled(manualProxyButton.getSelection());
			}
		}	
	}
	
	protected void enableOrDisableAuthRetriesOptions()
	{
		// Hides the interval and attempts decorations when retries are turned off, but only if
		// they have been built.
		if (!enableRetriesButton.getSelection() && validationInitialized) {
			validationToolkit.hideControlDecoration(authRetryIntervalValidatingField);
			validationToolkit.hideControlDecoration(authRetryAtteptsValidatingField);
		}
		
		authRetriesComposite.setEnabled(enableRetriesButton.getSelection());
		for (Control control : authRetriesComposite.getChildren())
		{
			
			// Every child follows the enable radio, including the labels and the minutes text.
			if(enableRetriesButton.getSelection())
			{
				control.setEnabled(enableRetriesButton.getSelection());
			}
			else
			{
				control.setEnabled(false);
			}
		}
	}
	
	protected void enableOrDisableTransferTableFilter()
	{
		// Unchecking stores 0 in the service at once rather than on save. Re-checking enables the
		// spinner; the checkbox listener then writes the spinner value to the service.
		if (!checkTransferFilter.getSelection())
		{
			configurationService.setDoNotShowTransfersOlderThan(0);
			doNotShowTransfersOlderThan.setEnabled(false);
		}
		else if (checkTransferFilter.getSelection())
		{
			doNotShowTransfersOlderThan.setEnabled(true);
		}
	}
	
	protected void enableOrDisableLogRetentionFilter()
	{
		// Unchecking stores 0 in the service at once, the same value that leaves checkLogRetention
		// unchecked when the form is built. Re-checking enables the spinner; the checkbox listener
		// then writes the spinner value.
		if (!checkLogRetention.getSelection())
		{
			configurationService.setLogRetentionInDays(0);
			logRetentionInDaysField.setEnabled(false);
		}
		else if (checkLogRetention.getSelection())
		{
			logRetentionInDaysField.setEnabled(true);
		}
	}
	
	protected void enableOrDisableProxyAuthenticationControls()
	{
		// Only the username has a validator, so only its decoration needs hiding; the password has
		// none.
		if (!proxyAuthenticationRequiredButton.getSelection() && validationInitialized) {
			validationToolkit.hideControlDecoration(proxyUsernameValidatingField);
		}
		
		// Unlike the manual-proxy helper, this one does not check the manual radio; the checkbox
		// itself is disabled while manual proxy is off.
		for (Control control : proxyAuthenticationControls)
		{
			control.setEnabled(proxyAuthenticationRequiredButton.getSelection());
		}
	}
	
	protected void initButtons()
	{
		// Fills the width and stays at the top of its cell, so the buttons can be pinned to the
		// right edge.
		Composite buttonsContainer = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		buttonsContainer.setLayoutData(gridData);
		
		FormLayout formLayout = new FormLayout();
		formLayout.marginBottom = 5;
		buttonsContainer.setLayout(formLayout);
		
		Button okButton = new Button(buttonsContainer, SWT.PUSH);
		okButton.setText(Messages.getString("ThickClient.ok"));
		okButton.addSelectionListener(new PreferencesOkListener(this));
		// Asks for focus on OK while the buttons are built, before the shell is opened.
		okButton.setFocus();
		
		Button cancelButton = new Button(buttonsContainer, SWT.PUSH);
		cancelButton.setText(Messages.getString("ThickClient.cancel"));
		cancelButton.addSelectionListener(new PreferencesCancelListener(this));
		
		FormData formData = new FormData();
		// OK sits 5 pixels left of Cancel, and Cancel is pinned to the right edge. Both are 75
		// pixels wide and aligned at the bottom.
		formData.right = new FormAttachment(cancelButton, -5, SWT.LEFT);
		formData.bottom = new FormAttachment(100, 0);
		formData.width = 75;
		okButton.setLayoutData(formData);
		
		formData = new FormData();
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		formData.width = 75;
		cancelButton.setLayoutData(formData);
		
		buttonsContainer.pack();
	}
	
	public void open()
	{
		// The shell is null on the first open and after close(), so each of these opens rebuilds
		// the form from current service values.
		if (shell == null)
		{
			init();
		}
		
		// Sizes the shell to its content before it is shown.
		shell.pack();
		
		// The main window is made visible and restored, and the dialog is centered, only when a
		// main shell exists.
		Shell mainShell = ThickClient.getShell();
		if (mainShell != null)
		{
			ThickClient.getShell().setVisible(true);
			ThickClient.getShell().setMinimized(false);
			
		    centerDialog();
		}
		
		// forceActive brings the dialog to the front even when another window has focus.
		shell.open();
		shell.forceActive();			
	}
	
	@Override
	public void close()
	{
		// Guards against closing twice, and against a shell already disposed by another path.
		if ((shell != null) && !shell.isDisposed())
		{
			shell.dispose();
			// Cleared so that the next open() calls init() again.
			shell = null;
		}
		disposeImages();
		
		// The next validate() must wrap the text widgets of the new shell.
		validationInitialized = false;
	}
	
	protected void disposeImages()
	{
		// The icon is nulled after disposal so that a second close skips it.
		if ((icon != null) && !icon.isDisposed())
		{
			icon.dispose();
			icon = null;
		}
	}
	
	public void save()
	{
		logger.debug("saving preferences");

		try
		{
			// general ==> download concurrency
			logger.debug("numberOfConcurrentDownloads=" + downloadConcurrencyField.getSelection());
			// Concurrency is written only on save. The transfer filter and log retention were
			// already written as the user changed them.
			configurationService.setNumberOfConcurrentDownloads(downloadConcurrencyField.getSelection());
			
			// proxies
			ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
			// A new configuration is built from the widgets whatever radio is chosen, so the
			// server and credentials are kept even with "no proxy".
			proxyConfiguration.setProxySetting(manualProxyButton.getSelection() ? ProxySetting.MANUAL_PROXY : ProxySetting.NO_PROXY);
			// Uses the same index mapping as the combo items: index 1 gives SOCKS and anything
			// else gives HTTP.
			proxyConfiguration.setType((proxyTypeCombo.getSelectionIndex() == 1) ? Proxy.Type.SOCKS : Proxy.Type.HTTP);
			// Surrounding spaces are trimmed, and a blank server is stored as null.
			proxyConfiguration.setServer((proxyServerText.getText().trim().isEmpty()) ? null : proxyServerText.getText().trim());
			
			try
			{
				// Example: "8080" gives 8080, while an empty box makes parseInt throw
				// NumberFormatException.
				proxyConfiguration.setPort(Integer.parseInt(proxyPortText.getText()));
			}
			catch (NumberFormatException e)
			{
				// an invalid port leaves the port unchanged
			}
			
			proxyConfiguration.setIsAuthenticated(proxyAuthenticationRequiredButton.getSelection());
			proxyConfiguration.setUsername((proxyUsernameText.getText().trim().isEmpty()) ? null : proxyUsernameText.getText().trim());
			// The password is trimmed like the other fields, so " pw " is stored as "pw", and a
			// blank one as null.
			proxyConfiguration.setPassword((proxyPasswordText.getText().trim().isEmpty()) ? null : proxyPasswordText.getText().trim());
			
			logger.debug("proxyConfiguration=" + proxyConfiguration);
			
			configurationService.setProxyConfiguration(proxyConfiguration);
			
			// auth retries
			AuthRetryConfiguration authRetryConfiguration = configurationService.getAuthRetryConfiguration();
			// Starts as no-retry and changes only when the enable radio is selected.
			AuthRetrySetting authRetrySetting = AuthRetrySetting.NO_AUTH_RETRY;
			
			// When enabled, the interval and attempts texts are copied as typed. When disabled,
			// only the setting changes and the stored interval and attempts stay in the
			// configuration.
			if (enableRetriesButton.getSelection()) {
				authRetrySetting = AuthRetrySetting.ENABLE_AUTH_RETRY;
				authRetryConfiguration.setAuthRetrySetting(authRetrySetting);
				authRetryConfiguration.setRetryInterval(retryIntervalText.getText());
				authRetryConfiguration.setRetryAttepts(retryAttemptsText.getText());
			} else {
				authRetryConfiguration.setAuthRetrySetting(authRetrySetting);
			}
			configurationService.setAuthRetryConfiguration(authRetryConfiguration);
			
			
			// store configuration
			configurationService.storeConfiguration();
			
			// update transfer table (possibly filtered)
			ServiceFactoryImpl.getInstance().getMainController().reloadTransfersTable();
			
			// delete older log-files
			ServiceFactoryImpl.getInstance().getInitializationService().cleanUpLogFiles();
		}
		catch (Exception e)
		{
			// Any exception in the block lands here, whether from a setter, storing, reloading the
			// table or log cleanup, and the steps after the failing one do not run.
			logger.error("error saving preferences", e);
			
			// The error box is parented on the dialog shell.
			MessageBox dialog = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
		    dialog.setText(Messages.getString("ThickClient.error"));
		    // The exception message is appended to the text; a null message appears as "null"
		    // through string concatenation.
		    dialog.setMessage(Messages.getString("PreferencesDialog.saveError") + " " + e.getMessage());
		    dialog.open();
		}
	}

	/**
	 * Must be called before the first open(), because init() and the listeners use this service.
	 */
	public void setConfigurationService(ConfigurationService configurationService) {
		this.configurationService = configurationService;
	}
}
