/*
 * Puts the application icon in the system tray with a popup menu and swaps the icon to signal
 * success, alert and error states. One shared instance is built on first getInstance call and
 * cleared again by dispose. The constructor loads four images, creates the tray item and wires
 * clicks to the menu and double-clicks to the main shell. It then builds the menu through
 * initTrayMenu, which showUpdateTrayMenuItem calls again later to add or drop the Update entry.
 * The menu and image fields stay null when the platform has no system tray.
 */
package com.talveno.mobilize.jte;

import com.talveno.mobilize.jte.dialog.AboutDialog;
import com.talveno.mobilize.jte.update.service.UpdateProcessorService;
import com.talveno.mobilize.jte.utils.ImageDataInitializer;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ThickClientTrayItem {
  protected final static Logger logger = Logger.getLogger(ThickClientTrayItem.class);
  
  /**
   * Image data is loaded once when the class initializes; each instance turns it into
   * display-bound Images that dispose releases.
   */
  public static final ImageData TALVENO_ICON_TRAY                = ImageDataInitializer.getTalvenoIcon();
  public static final ImageData TALVENO_ICON_TRAY_ALERT          = ImageDataInitializer.load("images/talveno_alert_icon.png"); // alert icon
  public static final ImageData TALVENO_ICON_TRAY_ERROR          = ImageDataInitializer.load("images/talveno_error_icon.png"); // error icon
  public static final ImageData TALVENO_ICON_DL_SUCCESSFUL       = ImageDataInitializer.load("images/talveno_success_icon.png"); // download successful icon 


  protected static ThickClientTrayItem instance = null;

  protected Display display     = null;
  protected Shell   shell       = null;
  protected TrayItem trayItem   = null;
  protected Menu trayMenu       = null;
  
  protected Image trayIconImage           = null;
  protected Image trayIconImageSucceeded  = null;
  protected Image trayIconImageAlert         = null;
  protected Image trayIconImageError         = null;

  
  protected Listener openMainDialogListener = null;

  /**
   * Requires that the default display already has at least one shell, since shell 0 becomes the
   * menu parent and the window that the Open action shows.
   */
  protected ThickClientTrayItem() {
    this.display = Display.getDefault();
    Shell [] shells = this.display.getShells();
    this.shell = shells [0];

    Tray tray = this.display.getSystemTray();
    
    if (tray != null) {        
      this.trayIconImage          = new Image (display, ThickClientTrayItem.TALVENO_ICON_TRAY);
      this.trayIconImageSucceeded = new Image (display, ThickClientTrayItem.TALVENO_ICON_DL_SUCCESSFUL);        
      this.trayIconImageAlert        = new Image (display, ThickClientTrayItem.TALVENO_ICON_TRAY_ALERT);        
      this.trayIconImageError        = new Image (display, ThickClientTrayItem.TALVENO_ICON_TRAY_ERROR);        
        

      this.trayItem = new TrayItem (tray, SWT.NONE);
      this.trayItem.setToolTipText (Messages.getString ("ThickClient.title"));
      this.trayItem.setImage (this.trayIconImage);
      
      // Attached to both right-click (MenuDetect) and single click (Selection), so either one pops
      // up the menu.
      Listener menuListener = new Listener() {
        @Override
        public void handleEvent(Event event) {
            trayMenu.setVisible (true);
        }
      };
      
      // Shared by tray double-click and the Open menu item; makes the main shell visible, restores
      // it and brings it to the front.
      this.openMainDialogListener = new Listener() {        
        @Override
        public void handleEvent(Event event) {
          shell.setVisible (true);
          shell.setMinimized (false);
          shell.forceActive();
          shell.forceFocus();
        }
      };      
      
      trayItem.addListener (SWT.MenuDetect, menuListener);      
      trayItem.addListener (SWT.Selection, menuListener);
      trayItem.addListener (SWT.DefaultSelection, this.openMainDialogListener);                 
      initTrayMenu (false);
   } else {
     ThickClientTrayItem.logger.warn ("The system tray is not available");
   }          
  }

  /**
   * Releases each SWT resource that exists and nulls it, so calling twice is harmless; resetting
   * the shared instance makes the next getInstance build a new tray item.
   */
  public void dispose() {
    if (this.trayItem != null) {
      this.trayItem.dispose();
      this.trayItem = null;
    }
    if (this.trayMenu != null) {
      this.trayMenu.dispose();
      this.trayMenu = null;
    }
    if (this.trayIconImage != null) {
      this.trayIconImage.dispose();
      this.trayIconImage = null;
    }
    if (this.trayIconImageSucceeded != null) {
      this.trayIconImageSucceeded.dispose();
      this.trayIconImageSucceeded = null;
    }
    if (this.trayIconImageAlert != null) {
      this.trayIconImageAlert.dispose();
      this.trayIconImageAlert = null;
    }
    if (this.trayIconImageError != null) {
      this.trayIconImageError.dispose();
      this.trayIconImageError = null;
    }

    ThickClientTrayItem.instance = null;
  }

  /**
   * Rebuilds the whole menu instead of inserting one item: Update and a separator when requested,
   * then Open, Preferences, separator, Help, About, separator, Exit. If the old menu was showing
   * it is hidden before disposal and the new one is shown, so the swap happens while the menu
   * stays open.
   */
  protected void initTrayMenu(boolean includeUpdateMenuItem) {
    boolean menuVisible = false;

    if (this.trayMenu != null) {
      menuVisible = this.trayMenu.getVisible();
      if (menuVisible) {
        this.trayMenu.setVisible (false);
      }
      this.trayMenu.dispose();
      this.trayMenu = null;
    }
    
    this.trayMenu = new Menu (this.shell, SWT.POP_UP);
    
    if (includeUpdateMenuItem) {
      addUpdateMenuItem (this.trayMenu);
      new MenuItem (this.trayMenu, SWT.SEPARATOR);
    }

    // Open becomes the default entry only when there is no Update entry, because addUpdateMenuItem
    // has already claimed the default.
    addOpenMenuItem (this.trayMenu, !includeUpdateMenuItem);
    addPreferencesMenuItem (this.trayMenu);
    new MenuItem (this.trayMenu, SWT.SEPARATOR);
    addHelpMenuItem (this.trayMenu);
    addAboutMenuItem (this.trayMenu);
    new MenuItem (this.trayMenu, SWT.SEPARATOR);    
    addExitMenuItem (this.trayMenu);    

    if (menuVisible) {
      this.trayMenu.setVisible (true);
    }
  }

  /**
   * Lazily creates the instance without locking, so it is meant to be called from one thread.
   */
  public static ThickClientTrayItem getInstance() {
    if (ThickClientTrayItem.instance == null) {
      ThickClientTrayItem.instance = new ThickClientTrayItem();
    }
    return ThickClientTrayItem.instance;
  }

  protected void addUpdateMenuItem (final Menu menu) {
    MenuItem updateMenuItem = new MenuItem (menu, SWT.PUSH);
    updateMenuItem.setText(Messages.getString("ThickClient.update"));
    updateMenuItem.addSelectionListener (new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        // A fresh Spring context is built from the two XML files on each click and closed in
        // finally, even when the update throws, so no beans outlive the action.
        ClassPathXmlApplicationContext appContext =
            new ClassPathXmlApplicationContext(new String[] {"/META-INF/applicationContext-db.xml", "/META-INF/applicationContext-main.xml"});

        try {
          BeanFactory factory = appContext;
          UpdateProcessorService updateProcessorService = (UpdateProcessorService) factory.getBean("updateProcessorService");

          updateProcessorService.applyUpdateWithConfirmation (menu.getShell());
        } finally {
          appContext.close();
        }
      }
    });
    menu.setDefaultItem (updateMenuItem);    
  }

  protected void addOpenMenuItem (Menu menu, boolean makeDefaultItem) {
    MenuItem openMenuItem = new MenuItem (menu, SWT.PUSH);
    openMenuItem.setText (Messages.getString("ThickClient.open"));
    openMenuItem.addListener (SWT.Selection, this.openMainDialogListener);
    if (makeDefaultItem) {
      menu.setDefaultItem (openMenuItem);
    }
  }
  
  protected void addPreferencesMenuItem (Menu menu) {
    MenuItem preferencesMenuItem = new MenuItem (menu, SWT.PUSH);
    preferencesMenuItem.setText(Messages.getString("ThickClient.preferences"));
    
    preferencesMenuItem.addSelectionListener (new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        ThickClient.getPreferencesDialog().open();
      }
    });
  }
  
  protected void addAboutMenuItem (Menu menu) {
    MenuItem aboutMenuItem = new MenuItem (menu, SWT.PUSH);
    aboutMenuItem.setText(Messages.getString("ThickClient.about"));
    
    aboutMenuItem.addSelectionListener (new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        // Passes the main shell rather than the menu's shell; the call's return value is not used.
        AboutDialog.getInstance( shell);
      }
    });
  }

  protected void addHelpMenuItem (Menu menu) {
    MenuItem helpMenuItem = new MenuItem (menu, SWT.PUSH);
    helpMenuItem.setText(Messages.getString("ThickClient.help"));
    
    helpMenuItem.addSelectionListener (new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        ThickClient.getHelpDialog().open();
      }
    });
    
  }

  protected void addExitMenuItem (Menu menu) {
    MenuItem exitMenuItem = new MenuItem (menu, SWT.PUSH);
    exitMenuItem.setText(Messages.getString("ThickClient.exit"));
    
    exitMenuItem.addSelectionListener (new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        // Only clears the running flag; nothing is disposed here.
        ThickClient.isRunning = false;
      }
    });
    
  }

  public TrayItem getTrayItem(){
    return this.trayItem;
  }

  /**
   * Detects the Update entry by comparing the first item's label with the localized update text.
   * For example, show=true while item 0 reads Open gives false != true, so the menu is rebuilt
   * with Update at the top; a matching state leaves the menu untouched.
   */
  public void showUpdateTrayMenuItem (boolean show) {
    boolean trayMenuContainsUpdateMenuItem = trayMenu.getItem(0).getText().equals(Messages.getString("ThickClient.update"));
    if (trayMenuContainsUpdateMenuItem != show) {
      initTrayMenu (show); // re-init without (with) the update item at the top      
    }
  }
  
  /**
   * Compares Image references rather than pixels, and calls setImage only when the icon actually
   * changes; the three setters below follow the same pattern.
   */
  public void setTrayImageDefault() {
    if (this.trayItem.getImage() != this.trayIconImage) {
      this.trayItem.setImage (this.trayIconImage);
    }
  }
  
  public void setTrayImageTransferSucceeded () {
    if (this.trayItem.getImage() != this.trayIconImageSucceeded) {
      this.trayItem.setImage (this.trayIconImageSucceeded);
    }
  }
  
  public void setTrayImageAlert () {
    if (this.trayItem.getImage() != this.trayIconImageAlert) {
      this.trayItem.setImage (this.trayIconImageAlert);
    }
  }
  
  public void setTrayImageError () {
    if (this.trayItem.getImage() != this.trayIconImageError) {
      this.trayItem.setImage (this.trayIconImageError);
    }
  }  

  /**
   * Identity test against the error Image, so it is true only after setTrayImageError and until
   * another setter runs.
   */
  public boolean isTrayImageError() {
	  return (this.trayItem.getImage() == this.trayIconImageError);
  }  
  
  public boolean isTrayImageAlert() {
	  return (this.trayItem.getImage() == this.trayIconImageAlert);
  }  
  
}
