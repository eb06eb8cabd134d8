/*
 * Manages a macOS login item for the running application bundle by evaluating AppleScript against
 * System Events through a javax.script engine. The factory returns an instance only when the
 * bundle path ends in ".app", and null otherwise. Adding creates a login item from the bundle
 * path. Removing and the presence check first look up the login item's name by matching that path,
 * because the delete script addresses the item by name. Every value is escaped before it goes into
 * an AppleScript string literal.
 */
package com.talveno.mobilize.jte.mac;

import com.apple.eio.FileManager;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class MacStartupItems {
  
  final String appPath;
  final ScriptEngine appleScriptEngine;

  static final String TELL = "tell application \"System Events\" to ";

  
  /**
   * @return an instance of MacStartupItems for this app, or NULL if we're not an app
   */
  public static MacStartupItems getStartupItemsInstance() {
    final String appPath = FileManager.getPathToApplicationBundle();
    if((appPath != null) && appPath.endsWith(".app")) {
      final ScriptEngineManager mgr = new ScriptEngineManager();
      final ScriptEngine engine = mgr.getEngineByName("AppleScript");
      return new MacStartupItems(appPath, engine);
    }
    return null;
  }
  
  public static MacStartupItems getStartupItemsInstanceForTest() {
    final String appPath = "/Volumes/Media Exchange Desktop Client/Media Exchange Desktop Client.app";
    final ScriptEngineManager mgr = new ScriptEngineManager();
    final ScriptEngine engine = mgr.getEngineByName("AppleScript");
    return new MacStartupItems(appPath, engine);
  }
  
  MacStartupItems(String appPath, ScriptEngine engine) {
    this.appPath = appPath;
    this.appleScriptEngine = engine;
  }

  // escapes a value for use inside an AppleScript string literal
  static String escapeForAppleScript(String value) {
    // Backslashes are doubled first so the backslashes added in front of quotes are not doubled
    // again. For example, a"b\c becomes a"b\\c after the first replace and a\"b\\c after the
    // second.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }
  
  public void addThisApp() {
    try {
      // Appends a new login item at the end of the list, with its path set to the full bundle
      // path.
      this.appleScriptEngine.eval("tell application \"System Events\" to make new login item at end of login items with properties { path:\""
          + escapeForAppleScript(this.appPath) + "\" }" );
    }
    catch(ScriptException e) {
      e.printStackTrace();
    }
  }
  
  public void removeThisApp() {
    final String appName = this.getNameOfThisApp();
    // Null means no login item has this bundle path, so there is nothing to delete.
    if(appName == null)
      return;
    try {
      this.appleScriptEngine.eval("tell application \"System Events\" to delete the login item \"" + escapeForAppleScript(appName) + "\""  );
    }
    catch(ScriptException e) {
      e.printStackTrace();
    }
  }

  public boolean isThisAppPresent() {
    return this.getNameOfThisApp() != null;
  }

  String getNameOfThisApp() {
    try {
      // The script walks every login item and returns the name of the first one whose path equals
      // the bundle path. If none matches, it returns an empty string as a "not found" marker.
      final Object appName = this.appleScriptEngine.eval(
          "tell application \"System Events\"\n" +
          "\trepeat with appItem in every login item\n" +
          "\t\tif the path of appItem is \""+escapeForAppleScript(this.appPath)+"\" then\n" +
          "\t\t\treturn the name of appItem\n" +
          "\t\tend if\n" +
          "\tend repeat\n" +
          "\treturn \"\"\n" +
          "end tell\n"
          );
      // Turns the empty-string marker into null. A script error also yields null, so
      // isThisAppPresent reports false in both cases.
      if("".equals(appName))
        return null;
      return (String)appName;
    }
    catch(ScriptException e) {
      e.printStackTrace();
      return null;
    }
  }

  public ScriptEngine getAppleScriptEngine() {
    return appleScriptEngine;
  }
}
