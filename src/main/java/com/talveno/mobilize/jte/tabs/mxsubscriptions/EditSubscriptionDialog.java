/*
 * Builds and runs the modal form that adds a new subscription or edits an existing one, with a
 * channel, provider URL and credentials, download and upload folders with their options, and
 * display nicknames. Callers use getInstance, which closes any dialog still open, so at most one
 * stays open through that path. The constructor creates the widgets first, then the edit notice
 * and the buttons, then attaches the listeners, and only then fills in the values, because the
 * listeners refer to widgets that must already exist. Check box and channel handlers write
 * straight into the shared Subscription object as the user works. validate() sets up its
 * validators on the first call, cuts each field at its first new line, checks every field, and
 * then contacts the provider. SelectChannelDialog calls back into selectChannel when the user
 * picks a channel.
 */
package com.talveno.mobilize.jte.tabs.mxsubscriptions;

import com.richclientgui.toolbox.validation.ValidatingField;
import com.talveno.mobilize.jte.Messages;
import com.talveno.mobilize.jte.ThickClient;
import com.talveno.mobilize.jte.control.ComboWithHint;
import com.talveno.mobilize.jte.control.EnhancedStringValidationToolkit;
import com.talveno.mobilize.jte.control.TextWithHint;
import com.talveno.mobilize.jte.dialog.AlertDialog;
import com.talveno.mobilize.jte.dialog.ConfirmationDialog;
import com.talveno.mobilize.jte.dialog.DialogBase;
import com.talveno.mobilize.jte.model.Channel;
import com.talveno.mobilize.jte.model.Subscription;
import com.talveno.mobilize.jte.service.SubscriptionService;
import com.talveno.mobilize.jte.service.impl.ServiceFactoryImpl;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners.CancelSaveSubscriptionListener;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners.CloseEditSubscriptionDialogShellAdapter;
import com.talveno.mobilize.jte.tabs.mxsubscriptions.listeners.SaveSubscriptionListener;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;
import com.talveno.mobilize.jte.utils.SameProviderAccountSubscriptionsPredicate;
import com.talveno.mobilize.jte.utils.SameProviderUrlSubscriptionsPredicate;
import com.talveno.mobilize.jte.validation.ChannelNickNameValidator;
import com.talveno.mobilize.jte.validation.ChannelValidator;
import com.talveno.mobilize.jte.validation.ContactProviderValidator;
import com.talveno.mobilize.jte.validation.FolderNameValidator;
import com.talveno.mobilize.jte.validation.PasswordValidator;
import com.talveno.mobilize.jte.validation.ProviderNickNameValidator;
import com.talveno.mobilize.jte.validation.UrlValidator;
import com.talveno.mobilize.jte.validation.UsernameValidator;
import com.talveno.mobilize.util.DDSCrypt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Extends DialogBase, whose shell field, getParent and centerDialog are used here; the shell is
 * built and opened inside the constructor, so a new instance is already on screen.
 */
public class EditSubscriptionDialog extends DialogBase {

	/**
	 * Width hints shared by every label and field placed inside a group, so that the columns of
	 * the three groups line up.
	 */
	private static final int LABEL_IN_GROUP_WIDTH_HINT = 120;
	private static final int FIELD_IN_GROUP_WIDTH_HINT = 350;
		
	protected TextWithHint providerNickNameText;	
	protected ComboWithHint providerUrlCombo;
	protected TextWithHint usernameText;
	protected TextWithHint passwordText;
	protected TextWithHint channelNickNameText;
	protected Chooser channelChooser;
	protected Chooser downloadFolderChooser;
	protected Chooser uploadFolderChooser;

	/**
	 * The subscription is edited in place: check box listeners, the channel button and
	 * selectChannel change it before OK is pressed, and getSubscription hands out this same
	 * object.
	 */
	protected Subscription subscription = null;

	/**
	 * Category id captured at construction: 0 selects the inbox wording, and -1 means no channel
	 * has been chosen yet. For a new subscription any other value locks the provider URL and
	 * username and disables the channel button. selectChannel later compares the chosen channel's
	 * parent against it.
	 */
	protected long initialSubscriptionCategoryId = -1;
	protected boolean isBeingRegistered = false;

	/**
	 * Validating fields start out null and are created by validate() on its first call; the URL
	 * and password fields may be created earlier by the channel button or the constructor.
	 */
	protected ValidatingField<String> providerNickNameValidatingField = null;
	protected ValidatingField<String> providerUrlComboValidatingField = null;
	protected ValidatingField<String> usernameValidatingField = null;
	protected ValidatingField<String> passwordValidatingField = null;
	protected ValidatingField<String> channelNickNameValidatingField = null;
	/**
	 * Single toolkit that creates every ValidatingField in this dialog.
	 */
	protected EnhancedStringValidationToolkit validationToolkit = new EnhancedStringValidationToolkit(16908288, 2, true);
	/**
	 * Created lazily by either the channel button or validate(), then reused, so one object holds
	 * the latest connectivity, licensing and permission results.
	 */
	protected ContactProviderValidator contactProviderValidator = null;
	
	protected Button okButton;
	protected Button cancelButton;
	protected Button queryChildrenButton;
	protected Button createTimestampedFolder;
	protected Button preserveFileVersion;

	
	protected int formLabelGridDataStyle = GridData.HORIZONTAL_ALIGN_BEGINNING;
	protected int formItemGridDataStyle = GridData.GRAB_HORIZONTAL |
											GridData.HORIZONTAL_ALIGN_FILL;

	/**
	 * Ensures that validate() builds its validators only once.
	 */
	private boolean validationInitialized = false;
	
	/**
	 * The dialog most recently returned by getInstance, which closes it before it builds another.
	 */
	private static EditSubscriptionDialog instance = null;

	protected SubscriptionService subscriptionService = ServiceFactoryImpl.getInstance().getSubscriptionService();
	/**
	 * Both child dialogs are kept so that close() can close them together with this shell.
	 */
	protected SelectChannelDialog selectChannelDialog = null;
	protected ConfirmationDialog confirmationOrErrorDialog = null;
	
	/**
	 * Word such as inbox or channel, inserted through String.format into the two check box labels
	 * and the nickname group title; it is set from the category id.
	 */
	protected String selectedChannelType = null;
	
	protected Group foldersGroup;
	protected Button enableDownloadsCheckboxButton;
	protected Label downloadFolderLabel;
	protected Button enableUploadsCheckboxButton;
	protected Label uploadFolderLabel;
	protected Group customizeChannelGroup;
	protected Label channelNickNameLabel;
	protected Label providerNickNameLabel;
	
	/**
	 * Loaded once at construction and used for the URL drop-down list, the same-provider lookups
	 * and ChannelValidator. Subscriptions saved elsewhere afterwards are not seen here.
	 */
	protected List<Subscription> existingSubscriptions = null;
	
	/**
	 * Provider URL that was in the combo when a channel was last picked; on focus loss,
	 * CheckClearChannelSelectionListener compares it with the current URL to drop a channel that
	 * came from another provider.
	 */
	protected String providerUrlForWhichChannelWasSelected = null;
	
	/**
	 * Closes and forgets any previous dialog before building the new one; the constructor opens
	 * the shell, so the dialog returned is already visible.
	 */
	public static EditSubscriptionDialog getInstance(Subscription subscription) {

		if (instance != null) {			
			instance.close();
			instance = null;
		}

		instance = new EditSubscriptionDialog(subscription);

		return instance;
	}

	private EditSubscriptionDialog(Subscription subscription) {

		// The main window's shell is the parent, so this modal dialog blocks that window.
		super(ThickClient.mainDialog.getShell(), SWT.NONE);

		this.subscription = subscription;
		// Read before any widget is built, because setDialogTextAndFieldValues and
		// getDistinctProviderUrls both depend on this list.
		existingSubscriptions = subscriptionService.getAllSubscriptions();   
		initialSubscriptionCategoryId = this.subscription.getCategoryId();
		
		if (initialSubscriptionCategoryId == 0) {
			selectedChannelType = Messages.getString("EditSubscriptionDialog.selectionIsInboxText");
		} else {
			selectedChannelType = Messages.getString("EditSubscriptionDialog.selectionIsChannelText");
		}
				
		// Create the dialog shell
		shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.DRAG);

		// SWT images hold operating system resources that garbage collection does not free, so the
		// dispose listener below releases this icon when the shell closes.
		shell.setImage(new Image(Display.getCurrent(), ImageDataInitializer.getTalvenoIcon()));
		
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				Image shellImage = ((Shell)e.widget).getImage();
				if (shellImage != null) {
					shellImage.dispose();
				}
			}
		});
				
		// Set the layout
		GridLayout gridLayout = new GridLayout(2, false);
		// 13 pixel margins on every side of the shell's two-column grid.
		gridLayout.marginTop = 13;
		gridLayout.marginBottom = 13;
		gridLayout.marginLeft = 13;
		gridLayout.marginRight = 13;
		shell.setLayout(gridLayout);

		// Show the form fields
		initFormFields();

		// will only show for edit
		if (this.subscription.getId() != -1) {
			initEditMessageText();
		}
		
		// Init OK and cancel buttons
		initButtons();

		// Set event listeners.
		addInstanceListeners();
	
		// Set initial values of dialog text and field fields.
		setDialogTextAndFieldValues();
		
		// When a provider URL is present but no password is, the password field is validated
		// straight away so that its error state shows when the dialog opens; the field is created
		// here if validate() has not yet made it, and the mask character is applied again
		// afterwards.
		if (!providerUrlCombo.getText(true).trim().isEmpty() && passwordText.getText(true).trim().isEmpty()) {
			if (passwordValidatingField == null) {
				passwordValidatingField = validationToolkit.createField(passwordText, new PasswordValidator(
						usernameText.getText(true)), false, passwordText.getText(true));
			}
			
			passwordValidatingField.isValid();
			passwordText.setEchoChar('\u25CF');									
		}

		// The shell is packed to its natural size before centering, and that size becomes the
		// minimum after opening, so the user can enlarge the dialog but never shrink it below the
		// layout.
		shell.pack();

		centerDialog();		
		shell.open();
		shell.forceActive();
		shell.setMinimumSize(shell.getSize());
	}
	
	/**
	 * Closes the channel picker and any alert before disposing the shell. The shell is set to null
	 * afterwards, so a second call leaves the shell alone.
	 */
	public void close() {
		
		if (selectChannelDialog != null) {
			selectChannelDialog.close();
		}

		if (confirmationOrErrorDialog != null) {
			confirmationOrErrorDialog.close();
		}
		
		// Destroy the dialog shell
		if (null != shell) {
			if (!shell.isDisposed()) {
			
				// Dispose the dialog shell
				shell.dispose();
				// The handlers test shell for null and disposal after each provider check, because
				// the dialog can be closed while that check is running.
				shell = null;
			}
		}
	}

	/**
	 * Requires initFormFields and initButtons to have run already, since every control used here
	 * must exist.
	 */
	protected void addInstanceListeners() {
		
		// The shell adapter, the save listener and the cancel listener each receive this dialog so
		// they can reach its fields and methods.
		CloseEditSubscriptionDialogShellAdapter 	closeEditSubscriptionDialogShellAdapter = new CloseEditSubscriptionDialogShellAdapter(this);
		shell.addShellListener(closeEditSubscriptionDialogShellAdapter);
						
		SaveSubscriptionListener saveSubscriptionListener = new SaveSubscriptionListener(this);
		okButton.addListener(SWT.Selection, saveSubscriptionListener);

		CancelSaveSubscriptionListener cancelSaveSubscriptionListener = new CancelSaveSubscriptionListener(this);
		cancelButton.addListener(SWT.Selection, cancelSaveSubscriptionListener);
		
		// One shared listener recomputes the OK button's state whenever any field that the OK rule
		// reads changes.
		ModifyAnyTextFieldsListener modifyTextFieldsListener = new ModifyAnyTextFieldsListener();
		channelChooser.getTextControl().addModifyListener(modifyTextFieldsListener);
		providerUrlCombo.addModifyListener(modifyTextFieldsListener);
		usernameText.addModifyListener(modifyTextFieldsListener);
		passwordText.addModifyListener(modifyTextFieldsListener);
		downloadFolderChooser.getTextControl().addModifyListener(modifyTextFieldsListener);
		uploadFolderChooser.getTextControl().addModifyListener(modifyTextFieldsListener);		
		channelNickNameText.addModifyListener(modifyTextFieldsListener);		
		providerNickNameText.addModifyListener(modifyTextFieldsListener);
		
		// Only changes to the URL, username and password affect whether the channel button can be
		// used.
		ModifyProviderFieldsListener modifyProviderFieldsListener = new ModifyProviderFieldsListener();
		providerUrlCombo.addModifyListener(modifyProviderFieldsListener);
		usernameText.addModifyListener(modifyProviderFieldsListener);
		passwordText.addModifyListener(modifyProviderFieldsListener);	
		
		// Toggling downloads always clears both download options, in the widgets and in the
		// subscription, so the preserve option then shows whenever downloads are on. For example,
		// ticking downloads leaves both options enabled and unticked, while unticking disables
		// them and hides the preserve option.
		enableDownloadsCheckboxButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				downloadFolderLabel.setEnabled(enableDownloadsCheckboxButton.getSelection());
				downloadFolderChooser.setEnabled(enableDownloadsCheckboxButton.getSelection());
				createTimestampedFolder.setEnabled(enableDownloadsCheckboxButton.getSelection());
				createTimestampedFolder.setSelection(false);
				subscription.setCreateUniqueDownloadDirectory(false);
				preserveFileVersion.setSelection(false);
				subscription.setPreserveFileVersion(false);
				preserveFileVersion.setEnabled(enableDownloadsCheckboxButton.getSelection()  && !subscription.getCreateUniqueDownloadDirectory());
				preserveFileVersion.setVisible(enableDownloadsCheckboxButton.getSelection()  && !subscription.getCreateUniqueDownloadDirectory());
				// The folder chooser is asked to validate again because its validator depends on
				// whether downloads are enabled; the OK button state is then recomputed.
				downloadFolderChooser.validate();
				setOkButtonEnabledState();
			}
		});
		
		
		
		// Uploads have no sub-options, so this handler only enables or disables the label and
		// chooser, asks the chooser to validate again, and recomputes the OK button state.
		enableUploadsCheckboxButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				uploadFolderLabel.setEnabled(enableUploadsCheckboxButton.getSelection());
				uploadFolderChooser.setEnabled(enableUploadsCheckboxButton.getSelection());
				uploadFolderChooser.validate();
				setOkButtonEnabledState();
			}
		});		
						
	}

	/**
	 * The shell grid has two columns: the channel label and chooser fill one row, the child-poll
	 * check box spans both columns, and the three groups that follow each span both columns in
	 * creation order.
	 */
	protected void initFormFields() {
		
		Label channelLabel = new Label(shell, SWT.NONE);
		channelLabel.setText(Messages.getString("EditSubscriptionDialog.channelLabel"));
		GridData gridData = new GridData(formLabelGridDataStyle);
		channelLabel.setLayoutData(gridData);

		channelChooser = new Chooser(shell);
		gridData = new GridData(formItemGridDataStyle);
		channelChooser.setLayoutData(gridData);
		channelChooser.getButtonControl().setText("...");
		// The channel button first checks the URL format, then connectivity and licensing with the
		// provider. Only when both pass and the provider reports API v2 or above are the URL,
		// username and encrypted password copied into the subscription and the channel picker
		// opened; the picker calls selectChannel back.
		channelChooser.getButtonControl().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (providerUrlComboValidatingField == null) {
	        		providerUrlComboValidatingField = validationToolkit.createField(providerUrlCombo, new UrlValidator(), false, providerUrlCombo.getText(true));
	        	}

	        	if (contactProviderValidator == null) {
	        		contactProviderValidator = new ContactProviderValidator(EditSubscriptionDialog.this);
	        	}

				// When the URL format fails, nothing else happens: no provider call is made and no
				// dialog opens.
				if (providerUrlComboValidatingField.isValid())
	        	{
					contactProviderValidator.validateProviderConnectivityAndLicensing();
		        	// The provider check can outlast the dialog, so nothing further is done if the
		        	// shell has been disposed in the meantime.
		        	if (shell != null && !shell.isDisposed())
		        	{	  		
			        	if (contactProviderValidator.isValid())
			        	{
							if (contactProviderValidator.getIsProviderApiV2OrAbove()) {
								subscription.setMxServerURL(providerUrlCombo.getText(true));
								subscription.setUsername(usernameText.getText(true));
								// The password is encrypted with the username as the first
								// argument, the same pairing that decryptWrapper uses when the
								// fields are filled.
								subscription.setPassword(new DDSCrypt().encryptWrapper(subscription.getUsername(), passwordText.getText(true)));
								
								selectChannelDialog = new SelectChannelDialog(shell);
								selectChannelDialog.open(EditSubscriptionDialog.this);
							} else {
								// server does not support manually added transfers
								showErrorMessage(Messages.getString("EditSubscriptionDialog.provider.too.old.for.manual.add.validation.error"));
							}
			        	}
			        	else
			        	{
			        		showErrorMessage(contactProviderValidator.getErrorMessageString());
			        	}
		        	}										
				}
				
			}
		});
		channelChooser.getButtonControl().setToolTipText(Messages.getString("EditSubscriptionDialog.selectChannelTooltipText"));
		channelChooser.getTextControl().setHint(Messages.getString("EditSubscriptionDialog.emptyChannelHintText"));

		gridData = new GridData(formItemGridDataStyle);
		gridData.horizontalSpan = 2;
		gridData.horizontalIndent = 1;
		queryChildrenButton = new Button(shell, SWT.CHECK);
		queryChildrenButton.setLayoutData(gridData);
		queryChildrenButton.setText(Messages.getString("EditSubscriptionDialog.queryChildDownloads"));
		// The handler flips the stored flag rather than reading the box, which keeps the two in
		// step only because the box was initialised from that same flag.
		queryChildrenButton.setSelection(subscription.getPollForChildren());
		queryChildrenButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				subscription.setPollForChildren(!subscription.getPollForChildren());
			}
		});
		
		initProviderCredentialsGroup();
		
		initFoldersGroup();
		
		initNicknamesGroup();
		
	}
	
	/**
	 * Builds the credentials group as rows of a label and a field; text limits are 256 for the
	 * URL, 64 for the username and 100 for the password.
	 */
	protected void initProviderCredentialsGroup() {
		
		Group group = getBaseGroup(Messages.getString("EditSubscriptionDialog.providerCredentialsGroupNameText"));

		Label urlLabel = new Label(group, SWT.NONE);
		urlLabel.setText(Messages.getString("EditSubscriptionDialog.urlLabel"));
		GridData gridData = new GridData(formLabelGridDataStyle);
		gridData.widthHint = LABEL_IN_GROUP_WIDTH_HINT;
		urlLabel.setLayoutData(gridData);

		providerUrlCombo = new ComboWithHint(group, SWT.BORDER);
		providerUrlCombo.setTextLimit(256);
		gridData = new GridData(formItemGridDataStyle);
		gridData.widthHint = FIELD_IN_GROUP_WIDTH_HINT;
		providerUrlCombo.setLayoutData(gridData);
		providerUrlCombo.setHint(Messages.getString("EditSubscriptionDialog.emptyProviderURLHintText"));

		Label usernameLabel = new Label(group, SWT.NONE);
		usernameLabel.setText(Messages.getString("EditSubscriptionDialog.usernameLabel"));
		gridData = new GridData(formLabelGridDataStyle);
		gridData.widthHint = LABEL_IN_GROUP_WIDTH_HINT;		
		usernameLabel.setLayoutData(gridData);

		usernameText = new TextWithHint(group, SWT.BORDER);
		usernameText.setTextLimit(64);
		gridData = new GridData(formItemGridDataStyle);
		gridData.widthHint = FIELD_IN_GROUP_WIDTH_HINT;
		usernameText.setLayoutData(gridData);
		usernameText.setHint(Messages.getString("EditSubscriptionDialog.emptyUsernameHintText"));
		
		Label passwordLabel = new Label(group, SWT.NONE);
		passwordLabel.setText(Messages.getString("EditSubscriptionDialog.passwordLabel"));
		gridData = new GridData(formLabelGridDataStyle);
		gridData.widthHint = LABEL_IN_GROUP_WIDTH_HINT;
		passwordLabel.setLayoutData(gridData);

		passwordText = new TextWithHint(group, SWT.BORDER);
		passwordText.setTextLimit(100);
		gridData = new GridData(formItemGridDataStyle);
		gridData.widthHint = FIELD_IN_GROUP_WIDTH_HINT;
		passwordText.setLayoutData(gridData);
		passwordText.setEchoChar('\u25CF');
		passwordText.setHint(Messages.getString("EditSubscriptionDialog.emptyPasswordHintText"));
		
	}
	
	protected void initFoldersGroup() {

		foldersGroup = getBaseGroup(Messages.getString("EditSubscriptionDialog.directoriesGroupNameText"));
		
		enableDownloadsCheckboxButton = new Button(foldersGroup, SWT.CHECK);

		// The label's format string receives selectedChannelType, so the wording follows the inbox
		// or channel choice made at construction.
		enableDownloadsCheckboxButton.setText(String.format(Messages.getString("EditSubscriptionDialog.enableDownloadsCheckboxButton.label"), selectedChannelType));

		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		enableDownloadsCheckboxButton.setLayoutData(gridData);

		// Indented by 20 pixels under the downloads box and one column wide; the preserve box
		// takes the second column of the same row.
		createTimestampedFolder = new Button(foldersGroup, SWT.CHECK);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		gridData.horizontalIndent = 20;
		createTimestampedFolder.setLayoutData(gridData);
		createTimestampedFolder.setText("Create unique download folder for each transfer");
		createTimestampedFolder.setSelection(subscription.getCreateUniqueDownloadDirectory());
		
		preserveFileVersion = new Button(foldersGroup, SWT.CHECK);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 1;
		preserveFileVersion.setLayoutData(gridData);
		preserveFileVersion.setText("Keep older file versions");
		preserveFileVersion.setSelection(subscription.getPreserveFileVersion());
		// Preserving older versions and creating a unique folder per transfer are kept exclusive:
		// the preserve box shows only while downloads are on and unique folders are off.
		preserveFileVersion.setVisible((subscription.getEnableDownload()) && !subscription.getCreateUniqueDownloadDirectory());
		
		// Flips the unique folder flag, then hides and disables the preserve box whenever that
		// flag is now on, and in every case clears the preserve option in both the widget and the
		// subscription. Example: unique off, click, unique on, preserve hidden, unticked and
		// false.
		createTimestampedFolder.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				subscription.setCreateUniqueDownloadDirectory(!subscription.getCreateUniqueDownloadDirectory());
				preserveFileVersion.setVisible(!subscription.getCreateUniqueDownloadDirectory());
				preserveFileVersion.setSelection(false);
				preserveFileVersion.setEnabled(!subscription.getCreateUniqueDownloadDirectory());
				subscription.setPreserveFileVersion(false);
			}
		});	
		
		preserveFileVersion.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				subscription.setPreserveFileVersion(!subscription.getPreserveFileVersion());
			}
		});	
		
		
		downloadFolderLabel = new Label(foldersGroup, SWT.NONE);
		downloadFolderLabel.setText(Messages.getString("EditSubscriptionDialog.downloadFolderLabel"));
		gridData = new GridData(formLabelGridDataStyle);
		gridData.widthHint = LABEL_IN_GROUP_WIDTH_HINT;
		downloadFolderLabel.setLayoutData(gridData);

		downloadFolderChooser = new Chooser(foldersGroup);
		gridData = new GridData(formItemGridDataStyle);
		gridData.widthHint = FIELD_IN_GROUP_WIDTH_HINT;
		downloadFolderChooser.setLayoutData(gridData);
		downloadFolderChooser.getButtonControl().setText("...");
		// The folder browser starts from the current text; DirectoryDialog.open returns null on
		// cancel, which leaves the field unchanged.
		downloadFolderChooser.getButtonControl().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				DirectoryDialog directoryDialog = new DirectoryDialog(shell);
				directoryDialog.setFilterPath(downloadFolderChooser.getTextControl().getText(true));
				directoryDialog.setMessage(Messages.getString("EditSubscriptionDialog.dirBrowser.down.message"));
				String dir = directoryDialog.open();

				if (dir != null) {
					downloadFolderChooser.getTextControl().setText(dir, true);
				}
			}
		});
		downloadFolderChooser.getButtonControl().setToolTipText(Messages.getString("EditSubscriptionDialog.selectDownloadFolderTooltipText"));
		downloadFolderChooser.getTextControl().setHint(Messages.getString("EditSubscriptionDialog.emptyDownloadFolderHintText"));
		
		// Setting doit to false on KeyDown cancels the keystroke. Ctrl is compared by equality, so
		// only key presses where Ctrl is the sole modifier are blocked.
		Listener validateCharactersForDownloadPath = new Listener() {
			public void handleEvent(Event event) {
				// characters not allowed in Windows paths
				if (	(event.character == ':') ||
						(event.character == '*') ||
						(event.character == '?') ||
						(event.character == '"') ||
						(event.character == '<') ||
						(event.character == '>') ||
						(event.character == '|')) {
					event.doit = false;
				}
				
				// explicitly rule out '/' on Windows
				if (System.getProperty("os.name").startsWith("Windows")) {
					if (event.character == '/') {
						event.doit = false;
					}
				}
				
				// disallow Ctrl key combinations such as paste (SWT.CTRL is 1 << 18)
				if (event.stateMask == 1 << 18) {
					event.doit = false;
				}
			}
		};
		
		// make sure someone doesn't try to manually enter an illegal character such as <
		downloadFolderChooser.getTextControl().addListener(SWT.KeyDown, validateCharactersForDownloadPath);
		
		// don't allow pasting via context menu
		downloadFolderChooser.getTextControl().addMenuDetectListener(new MenuDetectListener() {
			public void menuDetected(MenuDetectEvent e) {
				e.doit = false;
			}
		});

		// Empty label two pixels high that spans both columns, to separate the download rows from
		// the upload rows.
		Label verticalSpacerLabel = new Label(foldersGroup, SWT.NONE);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.heightHint = 2;
		verticalSpacerLabel.setLayoutData(gridData);
		
		enableUploadsCheckboxButton = new Button(foldersGroup, SWT.CHECK);
		enableUploadsCheckboxButton.setText(String.format(Messages.getString("EditSubscriptionDialog.enableUploadsCheckboxButton.label"), selectedChannelType));
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		enableUploadsCheckboxButton.setLayoutData(gridData);

		uploadFolderLabel = new Label(foldersGroup, SWT.NONE);
		uploadFolderLabel.setText(Messages.getString("EditSubscriptionDialog.uploadFolderLabel"));
		gridData = new GridData(formLabelGridDataStyle);
		gridData.widthHint = LABEL_IN_GROUP_WIDTH_HINT;
		uploadFolderLabel.setLayoutData(gridData);

		uploadFolderChooser = new Chooser(foldersGroup);
		gridData = new GridData(formItemGridDataStyle);
		gridData.widthHint = FIELD_IN_GROUP_WIDTH_HINT;
		uploadFolderChooser.setLayoutData(gridData);
		uploadFolderChooser.getButtonControl().setText("...");
		// Same browse flow as the download chooser, with its own prompt; a cancelled browse leaves
		// the text unchanged.
		uploadFolderChooser.getButtonControl().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				DirectoryDialog directoryDialog = new DirectoryDialog(shell);
				directoryDialog.setFilterPath(uploadFolderChooser.getTextControl().getText(true));
				directoryDialog.setMessage(Messages.getString("EditSubscriptionDialog.dirBrowser.up.message"));
				String dir = directoryDialog.open();

				if (dir != null) {
					uploadFolderChooser.getTextControl().setText(dir, true);
				}
			}
		});
		uploadFolderChooser.getButtonControl().setToolTipText(Messages.getString("EditSubscriptionDialog.selectUploadFolderTooltipText"));
		uploadFolderChooser.getTextControl().setHint(Messages.getString("EditSubscriptionDialog.emptyUploadFolderHintText"));
		
	}
	
	/**
	 * The label wording depends on the category captured at construction, 0 meaning inbox;
	 * selectChannel changes it later. Text limits are 1024 for the channel nickname and 256 for
	 * the provider nickname.
	 */
	protected void initNicknamesGroup() {

		customizeChannelGroup = getBaseGroup(String.format(Messages.getString("EditSubscriptionDialog.channelDisplayGroupNameText"), selectedChannelType));

		channelNickNameLabel = new Label(customizeChannelGroup, SWT.NONE);
		
		if (initialSubscriptionCategoryId == 0) {
			channelNickNameLabel.setText(Messages.getString("EditSubscriptionDialog.inboxNickNameLabel"));			
		} else {
			channelNickNameLabel.setText(Messages.getString("EditSubscriptionDialog.channelNickNameLabel"));	
		}
		
		GridData gridData = new GridData(formLabelGridDataStyle);
		gridData.widthHint = LABEL_IN_GROUP_WIDTH_HINT;
		channelNickNameLabel.setLayoutData(gridData);

		channelNickNameText = new TextWithHint(customizeChannelGroup, SWT.BORDER);
		channelNickNameText.setTextLimit(1024);
		gridData = new GridData(formItemGridDataStyle);
		gridData.widthHint = FIELD_IN_GROUP_WIDTH_HINT;
		channelNickNameText.setLayoutData(gridData);
		channelNickNameText.setHint(Messages.getString("EditSubscriptionDialog.emptyChannelNicknameHintText"));

		providerNickNameLabel = new Label(customizeChannelGroup, SWT.NONE);
		providerNickNameLabel.setText(Messages.getString("EditSubscriptionDialog.providerNickNameLabel"));
		gridData = new GridData(formLabelGridDataStyle);
		gridData.widthHint = LABEL_IN_GROUP_WIDTH_HINT;
		providerNickNameLabel.setLayoutData(gridData);

		providerNickNameText = new TextWithHint(customizeChannelGroup, SWT.BORDER);
		providerNickNameText.setTextLimit(256);
		gridData = new GridData(formItemGridDataStyle);
		gridData.widthHint = FIELD_IN_GROUP_WIDTH_HINT;
		providerNickNameText.setLayoutData(gridData);
		providerNickNameText.setHint(Messages.getString("EditSubscriptionDialog.emptyProviderNicknameHintText"));
		
	}

	
	/**
	 * Each group spans both shell columns and fills the horizontal space without grabbing extra
	 * height, and holds a two-column grid with 15 pixel side margins and 1 pixel column spacing.
	 */
	protected Group getBaseGroup(String groupText) {

		Group group = new Group(shell, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		gridData.horizontalSpan = 2;
		gridData.verticalIndent = 2;
		group.setLayoutData(gridData);
		group.setText(groupText);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginLeft=15;
		gridLayout.marginRight=15;		
		gridLayout.horizontalSpacing = 1;		
		group.setLayout(gridLayout);
		
		return group;
	}
		
	/**
	 * Sets the title, fills every field from the subscription, and locks or wires the provider
	 * fields. It then prefills a known account, sets the check box defaults and focus, and finally
	 * recomputes the enabled state of both buttons once the field contents are settled.
	 */
	protected void setDialogTextAndFieldValues() {

		DDSCrypt ddsCrypt = new DDSCrypt();

		// An id of -1 marks a subscription that has not been saved yet, which selects the add
		// title.
		if (subscription.getId() == -1) {

			// Set the shell title.
			shell.setText(Messages.getString("EditSubscriptionDialog.addMediaExchangeSubscriptionTitle"));			
		} else {

			// Set the shell title.
			shell.setText(Messages.getString("EditSubscriptionDialog.editMediaExchangeSubscriptionTitle"));
		}
		
		// Falls back to the category name when no channel name is set. StringUtils.abbreviate cuts
		// long names to 50 characters: a 60-character name becomes its first 47 characters
		// followed by "...".
		String channelName = (subscription.getChannelName() != null) ? subscription.getChannelName() : subscription.getCategoryName();

		channelChooser.getTextControl().setText(StringUtils.abbreviate(channelName, 50), true);
		providerUrlCombo.setText(subscription.getMxServerURL(), true);
		usernameText.setText(subscription.getUsername(), true);		
		// The stored password is decrypted with the username as its first argument before it is
		// shown in the masked field.
		passwordText.setText(ddsCrypt.decryptWrapper(subscription.getUsername(), subscription.getPassword()), true);
		downloadFolderChooser.getTextControl().setText(subscription.getDownloadPath(), true);
		uploadFolderChooser.getTextControl().setText(subscription.getUploadPath(), true);
		channelNickNameText.setText(subscription.getCategoryName(), true);
		providerNickNameText.setText(subscription.getName(), true);
 		
		// The channel text is never directly editable; setChannelChooserButtonControlEnabledState
		// enables the button afterwards when the rules allow it.
		channelChooser.getTextControl().setEnabled(false);
		channelChooser.getButtonControl().setEnabled(false);
		
		// Editing, or adding with a preset category, fixes the provider URL and username. Only a
		// fully free new subscription gets the URL list and the listeners that fill in known
		// accounts, show the example URL and clear a stale channel.
		if ((subscription.getId() != -1) || (initialSubscriptionCategoryId != -1)) {
			providerUrlCombo.setEnabled(false);
			if (ThickClient.MAC_OS_X) {
				// On macOS a fixed system color is set as the foreground of the disabled combo.
				providerUrlCombo.setForeground(Display.getCurrent().getSystemColor(33));
			}
			
			usernameText.setEnabled(false);
		} else {

			providerUrlCombo.setItems(getDistinctProviderUrls());
			providerUrlCombo.addSelectionListener(new ProviderUrlComboSelectionListener());
			providerUrlCombo.addModifyListener(new ProviderUrlComboModifyListener());
			providerUrlCombo.addListener(SWT.FocusIn, new SetUrlExampleTextListenet());
			providerUrlCombo.addListener(SWT.MouseUp, new SetUrlExampleTextListenet());
			providerUrlCombo.addListener(SWT.FocusOut, new CheckClearChannelSelectionListener());
			providerUrlCombo.setText(providerUrlCombo.getText(true), true);
		}
		
		// Looks for saved subscriptions on the same provider account. For a new subscription the
		// first match supplies the provider nickname and the password, and both fields are then
		// locked.
		List<Subscription> sameProviderAccountSubscriptions = Subscription.filterSubscriptionsListByPredicate(existingSubscriptions, new SameProviderAccountSubscriptionsPredicate(subscription));
		
		// fill in password if provider already exists in the system
		if (subscription.getId() == -1) {
			if (sameProviderAccountSubscriptions.size() > 0) {
				Subscription firstSameProviderSubscription = sameProviderAccountSubscriptions.get(0);				
				
				providerNickNameText.setText(firstSameProviderSubscription.getName(), true);				
				passwordText.setText(ddsCrypt.decryptWrapper(firstSameProviderSubscription.getUsername(), firstSameProviderSubscription.getPassword()), true);
				
				providerNickNameText.setEnabled(false);
				passwordText.setEnabled(false);							
			} 			
		}
		
		// A new subscription starts with downloads on only when a category is preset and with
		// uploads off, while an existing one restores its stored flags.
		if (subscription.getId() == -1) {
			selectEnableDownloadsCheckboxAndUpdateRelatedFields(subscription.getCategoryId() != -1);
			selectEnableUploadsCheckboxAndUpdateRelatedFields(false);
		} else {
			selectEnableDownloadsCheckboxAndUpdateRelatedFields(subscription.getEnableDownload());
			selectEnableUploadsCheckboxAndUpdateRelatedFields(subscription.getEnableUpload());
		}
		
		// Focus goes to the password when a preset category has no known account to copy from, and
		// to Cancel when no channel is preset; otherwise the default focus stays.
		if (subscription.getId() == -1 && initialSubscriptionCategoryId != -1 && sameProviderAccountSubscriptions.size() == 0) {
			passwordText.forceFocus();			
		} else if (subscription.getId() == -1 && initialSubscriptionCategoryId == -1) {
			cancelButton.forceFocus();
		}
		
		setOkButtonEnabledState();
		setChannelChooserButtonControlEnabledState();
	}
	
	/**
	 * Unlike the check box listener, this helper does not reset the unique folder or preserve
	 * options, nor the matching subscription flags; it only syncs the enabled state and
	 * visibility.
	 */
	protected void selectEnableDownloadsCheckboxAndUpdateRelatedFields(boolean select) {
		enableDownloadsCheckboxButton.setSelection(select);
		downloadFolderLabel.setEnabled(enableDownloadsCheckboxButton.getSelection());
		downloadFolderChooser.setEnabled(enableDownloadsCheckboxButton.getSelection());
		createTimestampedFolder.setEnabled(enableDownloadsCheckboxButton.getSelection());
		preserveFileVersion.setEnabled(enableDownloadsCheckboxButton.getSelection() && !subscription.getCreateUniqueDownloadDirectory());
		preserveFileVersion.setVisible(enableDownloadsCheckboxButton.getSelection() && !subscription.getCreateUniqueDownloadDirectory());
	}

	protected void selectEnableUploadsCheckboxAndUpdateRelatedFields(boolean select) {
		enableUploadsCheckboxButton.setSelection(select);
		uploadFolderLabel.setEnabled(enableUploadsCheckboxButton.getSelection());
		uploadFolderChooser.setEnabled(enableUploadsCheckboxButton.getSelection());
	}

	/**
	 * Adds an information icon and wrapping text spanning both columns; the icon image is disposed
	 * together with the shell.
	 */
	protected void initEditMessageText()
	{
		Composite editMessageContainer = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.horizontalSpan = 2;
		editMessageContainer.setLayoutData(gridData);
		editMessageContainer.setLayout(new GridLayout(2, false));
		
		Label editMessageImage = new Label(editMessageContainer, SWT.NONE);
		final Image infoImage = new Image(editMessageContainer.getDisplay(), ImageDataInitializer.getInfoIcon20());
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				infoImage.dispose();
			}
		});
		editMessageImage.setImage(infoImage);
		gridData = new GridData(formLabelGridDataStyle);
		editMessageImage.setLayoutData(gridData);
		
		Label editMessageText = new Label(editMessageContainer, SWT.WRAP);
		editMessageText.setText(Messages.getString("EditSubscriptionDialog.propogateSaveText"));
		
		editMessageContainer.pack();
	}

	
	/**
	 * Cancel is pinned to the bottom right and OK sits 5 pixels to its left, both 75 pixels wide.
	 * OK starts disabled until setOkButtonEnabledState finds every required field filled.
	 */
	protected void initButtons()
	{
		Composite buttonsContainer = new Composite(shell, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.horizontalSpan = 2;
		buttonsContainer.setLayoutData(gridData);		
		FormLayout buttonContainerLayout = new FormLayout();
		buttonsContainer.setLayout(buttonContainerLayout);
		
		okButton = new Button(buttonsContainer, SWT.PUSH);
		okButton.setText(Messages.getString("ThickClient.ok"));
		okButton.setEnabled(false);
		
		cancelButton = new Button(buttonsContainer, SWT.PUSH);
		cancelButton.setText(Messages.getString("ThickClient.cancel"));
		
		FormData formData = new FormData();
		formData.right = new FormAttachment(cancelButton, -5,
				SWT.LEFT);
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

	/**
	 * Returns true only when every field validator passes and the provider then accepts the
	 * account. The validators are created once, on the first call, and the username and password
	 * validators receive the URL and username as they stand at that moment.
	 */
	public boolean validate()
	{	
		if (!validationInitialized) {
			providerNickNameValidatingField = validationToolkit.createField(providerNickNameText, new ProviderNickNameValidator(), false, providerNickNameText.getText(true));
			usernameValidatingField = validationToolkit.createField(usernameText, new UsernameValidator(providerUrlCombo.getText(true)), false, usernameText.getText(true));
			passwordValidatingField = validationToolkit.createField(passwordText, new PasswordValidator(usernameText.getText(true)), false, passwordText.getText(true));
			channelNickNameValidatingField = validationToolkit.createField(channelNickNameText, new ChannelNickNameValidator(), false, channelNickNameText.getText(true));
			channelChooser.initValidation(new ChannelValidator(this, existingSubscriptions));
			downloadFolderChooser.initValidation(new FolderNameValidator(this, false));
			uploadFolderChooser.initValidation(new FolderNameValidator(this, true));
			if (providerUrlComboValidatingField == null) {
				providerUrlComboValidatingField = validationToolkit.createField(providerUrlCombo, new UrlValidator(), false, providerUrlCombo.getText(true));
			}			
			if (contactProviderValidator == null) {
				contactProviderValidator = new ContactProviderValidator(this);
			}
			validationInitialized = true;
		}
		
		// cut every field off at its first new line before validating
		checkForNewLines();
		
		// The && chain stops at the first failing field in form order, so fields after it are not
		// checked on that call.
		boolean isValid = providerNickNameValidatingField.isValid() && 
						  providerUrlComboValidatingField.isValid() && 
						  usernameValidatingField.isValid() && 
						  passwordValidatingField.isValid() &&
						  channelNickNameValidatingField.isValid() &&
						  channelChooser.isValid() &&
						  downloadFolderChooser.isValid() &&
						  uploadFolderChooser.isValid();

		// The provider is contacted only after every local check passes, and the shell can be
		// disposed while that call runs.
		if (isValid) {
        	contactProviderValidator.validate();
	    	if (shell != null && !shell.isDisposed())
	    	{	    	
	        	if (!contactProviderValidator.isValid())
	        	{
	        		isValid = false;
	        		showErrorMessage(contactProviderValidator.getErrorMessageString());

	        		if (shell != null && !shell.isDisposed())
	        		{
		        		// When permissions were read, any enabled direction the account may not
		        		// use is switched off and the OK state is recomputed. Example: downloads
		        		// ticked, no download right, uploads unticked, so neither direction
		        		// remains and OK is disabled.
		        		if (contactProviderValidator.getAclsWereValidated()) {
			        		// don't allow invalid read / write settings in subscription definition
				        	if (enableDownloadsCheckboxButton.getSelection() && !contactProviderValidator.getCanDownload()) {
			        			selectEnableDownloadsCheckboxAndUpdateRelatedFields(false);
			        		}
				        	if (enableUploadsCheckboxButton.getSelection() && !contactProviderValidator.getCanUpload()) {
			        			selectEnableUploadsCheckboxAndUpdateRelatedFields(false);
			        		}
				        	setOkButtonEnabledState();
			        	}
		        	}
	        	}
	    		else {
	    			
	        		// On success, the provider's permission results are copied into the
	        		// subscription.
	        		subscription.setCanDownload(contactProviderValidator.getCanDownload());
	        		subscription.setCanUpload(contactProviderValidator.getCanUpload());
	    		}
	    	}
		}
		
		return isValid;
	}	
	
	/**
	 * Each field is cut at its first "\n" and the rest is dropped, so "abc\ndef" becomes "abc";
	 * fields without a new line are left untouched.
	 */
	public void checkForNewLines() {
		if (providerNickNameText.getText(true).contains("\n")) {
			int newLineIndex = providerNickNameText.getText(true).indexOf("\n");
			providerNickNameText.setText(providerNickNameText.getText(true).substring(0, newLineIndex), true);
		}
		
		if (channelNickNameText.getText(true).contains("\n")) {
			int newLineIndex = channelNickNameText.getText(true).indexOf("\n");
			channelNickNameText.setText(channelNickNameText.getText(true).substring(0, newLineIndex), true);
		}
		
		if (providerUrlCombo.getText(true).contains("\n")) {
			int newLineIndex = providerUrlCombo.getText(true).indexOf("\n");
			providerUrlCombo.setText(providerUrlCombo.getText(true).substring(0, newLineIndex), true);
		}
		
		if (usernameText.getText(true).contains("\n")) {
			int newLineIndex = usernameText.getText(true).indexOf("\n");
			usernameText.setText(usernameText.getText(true).substring(0, newLineIndex), true);
		}
		
		if (passwordText.getText(true).contains("\n")) {
			int newLineIndex = passwordText.getText(true).indexOf("\n");
			passwordText.setText(passwordText.getText(true).substring(0, newLineIndex), true);
		}
		
		if (channelChooser.getTextControl().getText(true).contains("\n")) {
			String text = channelChooser.getTextControl().getText(true);
			int newLineIndex = text.indexOf("\n");
			channelChooser.getTextControl().setText(text.substring(0, newLineIndex), true);
		}

		if (downloadFolderChooser.getTextControl().getText(true).contains("\n")) {
			String text = downloadFolderChooser.getTextControl().getText(true);
			int newLineIndex = text.indexOf("\n");
			downloadFolderChooser.getTextControl().setText(text.substring(0, newLineIndex), true);
		}

		if (uploadFolderChooser.getTextControl().getText(true).contains("\n")) {
			String text = uploadFolderChooser.getTextControl().getText(true);
			int newLineIndex = text.indexOf("\n");
			uploadFolderChooser.getTextControl().setText(text.substring(0, newLineIndex), true);
		}
		
	}

	public Subscription getSubscription() {
		return subscription;
	}

	public TextWithHint getProviderNickNameText() {
		return providerNickNameText;
	}

	public ComboWithHint getProviderUrlCombo() {
		return providerUrlCombo;
	}

	public TextWithHint getUsernameText() {
		return usernameText;
	}

	public Chooser getChannelChooser() {
		return channelChooser;
	}

	public Chooser getDownloadFolderChooser() {
		return downloadFolderChooser;
	}

	public Chooser getUploadFolderChooser() {
		return uploadFolderChooser;
	}

	public TextWithHint getChannelNickNameText() {
		return channelNickNameText;
	}
	
	public TextWithHint getPasswordText() {
		return passwordText;
	}
		
	/**
	 * Called back by SelectChannelDialog. A channel whose parent is already subscribed is refused
	 * with an alert and the picker reopens with nothing changed. Otherwise the channel is stored
	 * in the subscription and the texts, labels, check boxes and focus are updated to match it.
	 */
	public void selectChannel(Channel channel) {
	
		// Do not allow manually adding a transfer for a channel whose parent is already subscribed;
		// reopen the channel selection instead.
		Subscription parent = subscriptionService.currentlySubscribedParent(channel.getId());
		// The parent must also still exist in the service, and a parent that is the initial
		// category is allowed, so editing that same subscription is not blocked.
		if ((parent != null) && (subscriptionService.getSubscription(parent.getId()) != null) 	&& 
				(parent.getCategoryId() != initialSubscriptionCategoryId)) {
			
			AlertDialog alertDialog = new AlertDialog(shell, 
					Messages.getString("EditSubscriptionDialog.ChannelChooser.subscribedToParent.message"), 
					Messages.getString("EditSubscriptionDialog.ChannelChooser.subscribedToParent.header")); 
			alertDialog.open();	

			selectChannelDialog = new SelectChannelDialog(shell);
			selectChannelDialog.open(EditSubscriptionDialog.this);			
			
			return;		
		}
		
		// The current URL is recorded first so that the focus-out listener can later tell whether
		// the provider changed after this choice.
		providerUrlForWhichChannelWasSelected = providerUrlCombo.getText(true);
		
		subscription.setCategoryId(channel.getId());
		subscription.setChannelName(channel.getName());
		channelChooser.getTextControl().setText(subscription.getChannelName(), true);
		channelNickNameText.setText(subscription.getChannelName(), true);
		
		if (subscription.getCategoryId() == 0) {
			selectedChannelType = Messages.getString("EditSubscriptionDialog.selectionIsInboxText");		
			channelNickNameLabel.setText(Messages.getString("EditSubscriptionDialog.inboxNickNameLabel"));
		} else {
			selectedChannelType = Messages.getString("EditSubscriptionDialog.selectionIsChannelText");
			channelNickNameLabel.setText(Messages.getString("EditSubscriptionDialog.channelNickNameLabel"));
		}
		
		enableDownloadsCheckboxButton.setText(String.format(Messages.getString("EditSubscriptionDialog.enableDownloadsCheckboxButton.label"), selectedChannelType));
		// Downloads are preselected only for a readable channel and uploads only for one the user
		// may publish to; neither helper resets the download options.
		selectEnableDownloadsCheckboxAndUpdateRelatedFields(channel.getCanRead());
		
		enableUploadsCheckboxButton.setText(String.format(Messages.getString("EditSubscriptionDialog.enableUploadsCheckboxButton.label"), selectedChannelType));
		selectEnableUploadsCheckboxAndUpdateRelatedFields(channel.getCanPublish());
		
		customizeChannelGroup.setText(String.format(Messages.getString("EditSubscriptionDialog.channelDisplayGroupNameText"), selectedChannelType));
		
		queryChildrenButton.setVisible(true);
		// Label texts changed above, so the shell is laid out again to resize them.
		shell.layout();
		
		channelNickNameText.selectAll();
		channelNickNameText.forceFocus();
	}
	
	/**
	 * Attached for both focus-in and mouse-up on the URL combo, so the example URL appears when an
	 * empty combo is entered either way.
	 */
	protected class SetUrlExampleTextListenet implements Listener {
		public void handleEvent(Event e) {
			setUrlExampleText();
		}
	}
	
	/**
	 * On focus loss, a channel picked under a different URL is cleared from the text and the
	 * subscription, with the category reset to -1. Nothing happens when no channel has been
	 * picked.
	 */
	protected class CheckClearChannelSelectionListener implements Listener {
		public void handleEvent(Event e) {			
			if ((providerUrlForWhichChannelWasSelected != null) && (!providerUrlForWhichChannelWasSelected.equals(providerUrlCombo.getText(true)))) {				
				channelChooser.getTextControl().setText("", true);
				subscription.setCategoryId(-1);
				subscription.setChannelName(null);
			}
		}
	}
	
	protected class ModifyAnyTextFieldsListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			setOkButtonEnabledState();
		}
	}	

	/**
	 * OK needs at least one direction ticked, a non-blank folder for each ticked direction, and
	 * non-blank text in all six other fields. Example: downloads on with a folder but uploads on
	 * with a blank folder keeps OK disabled.
	 */
	protected void setOkButtonEnabledState() {
		
		boolean foldersCorrectlySelected = enableDownloadsCheckboxButton.getSelection() || enableUploadsCheckboxButton.getSelection();
		
		if (foldersCorrectlySelected) {
			if (enableDownloadsCheckboxButton.getSelection() && (downloadFolderChooser.getTextControl().getText(true).trim().isEmpty())) {
				foldersCorrectlySelected = false;
			} else if (enableUploadsCheckboxButton.getSelection() && (uploadFolderChooser.getTextControl().getText(true).trim().isEmpty())) {
				foldersCorrectlySelected = false;
			}
		}
		
		if (!channelChooser.getTextControl().getText(true).trim().isEmpty()
				&& !providerUrlCombo.getText(true).trim().isEmpty()
				&& !usernameText.getText(true).trim().isEmpty()
				&&  !passwordText.getText(true).trim().isEmpty()
				&& foldersCorrectlySelected
				&& !channelNickNameText.getText(true).trim().isEmpty()
				&& !providerNickNameText.getText(true).trim().isEmpty()) {
			
			okButton.setEnabled(true);
			// When enabled, OK also becomes the default button, so Enter triggers it; disabling OK
			// does not change the default button.
			shell.setDefaultButton(okButton);
		} else {
			okButton.setEnabled(false);
		}
	}
	
	protected class ModifyProviderFieldsListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			setChannelChooserButtonControlEnabledState();
		}
	}	
	
	/**
	 * For a new subscription with a preset category the button stays disabled. Otherwise it needs
	 * a URL, username and password; unlike the OK rule these texts are not trimmed, so text made
	 * only of spaces counts.
	 */
	protected void setChannelChooserButtonControlEnabledState() {
		if (subscription.getId() == -1 && initialSubscriptionCategoryId != -1) {
			channelChooser.getButtonControl().setEnabled(false);
		} else {
			channelChooser.getButtonControl().setEnabled(!providerUrlCombo.getText(true).isEmpty() &&
								!usernameText.getText(true).isEmpty() &&
								!passwordText.getText(true).isEmpty());
		}
	}
	
	protected class ProviderUrlComboSelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			
			// Clears the text highlight that a combo selection leaves in the edit field, then
			// fills the provider fields from the chosen list item.
			providerUrlCombo.clearSelection();
			
			int selectionIndex = providerUrlCombo.getSelectionIndex();
			
			if ((selectionIndex != -1)) {
				modifyProviderFieldsBasedOnProviderUrl(providerUrlCombo.getItem(selectionIndex));
			}
		}
	}

	/**
	 * Runs on every change to the URL, including each keystroke, so the provider fields follow the
	 * text as it is typed.
	 */
	protected class ProviderUrlComboModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			modifyProviderFieldsBasedOnProviderUrl(providerUrlCombo.getText(true));
		}
	}	
	
	/**
	 * With a URL that matches saved subscriptions, the first match's username, password and
	 * nickname are copied in and locked. Otherwise the fields are unlocked and the nickname comes
	 * from the URL. An empty URL never reaches the unassigned list, since isEmpty is checked
	 * first.
	 */
	protected void modifyProviderFieldsBasedOnProviderUrl(String providerUrl) {
		
		List<Subscription> sameProviderSubscriptions = null;
		if (!providerUrl.isEmpty()) {
			sameProviderSubscriptions = Subscription.filterSubscriptionsListByPredicate(existingSubscriptions, new SameProviderUrlSubscriptionsPredicate(providerUrl));
		}
		
		if (!providerUrl.isEmpty() && sameProviderSubscriptions.size() > 0) {
			Subscription firstSameProviderSubscription = sameProviderSubscriptions.get(0);				
			
			usernameText.setText(firstSameProviderSubscription.getUsername(), true);
			passwordText.setText(new DDSCrypt().decryptWrapper(firstSameProviderSubscription.getUsername(), firstSameProviderSubscription.getPassword()), true);					
			
			providerNickNameText.setText(firstSameProviderSubscription.getName(), true);
			
			usernameText.setEnabled(false);
			passwordText.setEnabled(false);		
			providerNickNameText.setEnabled(false);
		} else {		
			usernameText.setEnabled(true);
			passwordText.setEnabled(true);		
			providerNickNameText.setEnabled(true);

			providerNickNameText.setText(getProviderNicknameFromUrl(), true);			
		}
	}
	
	/**
	 * Collects each provider URL once, checking membership with contains, and sorts the result in
	 * natural string order for the combo's drop-down list.
	 */
	protected String[] getDistinctProviderUrls() {
		List<String> distinctProviderUrls = new ArrayList<String>();
		
		for (Subscription subscription: existingSubscriptions) {
			if (!distinctProviderUrls.contains(subscription.getMxServerURL())) {
				distinctProviderUrls.add(subscription.getMxServerURL());
			}
		}
		Collections.sort(distinctProviderUrls); 
		
		return distinctProviderUrls.toArray(new String[0]);
	}

	public Button getEnableDownloadsCheckboxButton() {
		return enableDownloadsCheckboxButton;
	}

	public Button getEnableUploadsCheckboxButton() {
		return enableUploadsCheckboxButton;
	}

	/**
	 * Builds a regex of the example protocol text, a lazy capture and the example resource text;
	 * the first match's captured part becomes the nickname, and with no match the whole URL is
	 * returned. The message texts are used as regex syntax, not as literals.
	 */
	protected String getProviderNicknameFromUrl() {
		String providerNickName = providerUrlCombo.getText(true);
		Pattern pattern = Pattern.compile(Messages.getString("EditSubscriptionDialog.urlText.format.example.protocol") + "(.+?)" + Messages.getString("EditSubscriptionDialog.urlText.format.example.resource"));

		Matcher matcher = pattern.matcher(providerNickName);
		if (matcher.find())
		{
			providerNickName = matcher.group(1);
		}

		return providerNickName;
	}

	public void setChannelChooser(Chooser channelChooser) {
		this.channelChooser = channelChooser;
	}

	public String getProviderUrlForWhichChannelWasSelected() {
		return providerUrlForWhichChannelWasSelected;
	}

	public void setProviderUrlForWhichChannelWasSelected(String providerUrlForWhichChannelWasSelected) {
		this.providerUrlForWhichChannelWasSelected = providerUrlForWhichChannelWasSelected;
	}

	/**
	 * An empty combo gets the example URL, and while the text equals that example the server-name
	 * part is selected so that typing replaces it. With a 7-character protocol and a 10-character
	 * server name the selection runs from 7 to 17.
	 */
	protected void setUrlExampleText() {
		String protocol = Messages.getString("EditSubscriptionDialog.urlText.format.example.protocol");
		String sampleServerName = Messages.getString("EditSubscriptionDialog.urlText.format.example.serverName");
		String sampleResource = Messages.getString("EditSubscriptionDialog.urlText.format.example.resource");
		
		String exampleUrl = protocol + sampleServerName + sampleResource;
		
		if (providerUrlCombo.getText(true).isEmpty()) {
			providerUrlCombo.setText(exampleUrl, true);			
		}
		
		if (providerUrlCombo.getText(true).equals(exampleUrl)) {
			providerUrlCombo.setSelection(new Point(protocol.length(), sampleServerName.length() + protocol.length()));
		}
	}

	public void setProviderUrlCombo(ComboWithHint providerUrlCombo) {
		this.providerUrlCombo = providerUrlCombo;
	}

	/**
	 * The alert is stored so that close() can close it along with the dialog; it is centered over
	 * this shell.
	 */
	protected void showErrorMessage(String errorMessage)
	{
		confirmationOrErrorDialog = new AlertDialog(shell, errorMessage, Messages.getString("ThickClient.error"), null);
		confirmationOrErrorDialog.setImageData(ImageDataInitializer.getErrorIcon32());
		confirmationOrErrorDialog.setCenterOverParentShell(true);
		confirmationOrErrorDialog.open();
	}
	
	public ConfirmationDialog getConfirmationOrErrorDialog() {
		return confirmationOrErrorDialog;
	}

	public void setConfirmationOrErrorDialog(ConfirmationDialog confirmationOrErrorDialog) {
		this.confirmationOrErrorDialog = confirmationOrErrorDialog;
	}

	public long getInitialSubscriptionCategoryId() {
		return initialSubscriptionCategoryId;
	}

	/**
	 * Changing this alters the channel button rule, the parent check in selectChannel and the
	 * focus-out channel logic, but does not update the current labels or widget states.
	 */
	public void setInitialSubscriptionCategoryId(long initialSubscriptionCategoryId) {
		this.initialSubscriptionCategoryId = initialSubscriptionCategoryId;
	}
}
