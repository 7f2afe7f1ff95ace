package com.mitebex.installer.ia.action;

import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Installer action to add a log entry
 */
public class AddLogEntry extends CustomCodeActionCommon {

	/**
	 *  Invoked when the installation starts.
	 *  @param aProxy  An instance of InstallerProxy from which data about your
	 *   custom action is available. To get the data specific to this action,
	 *   you can call any of these "getter" methods:
	 *   <p>
	 * 	<ul>
	 * 	  <li>{@link InstallerProxy#substitute(String)}</li>
	 * 	  <li>{@link InstallerProxy#getVariable(String)}</li>
	 * 	  <li>{@link InstallerProxy#getXMLData(String, java.util.List, String, String, boolean[])}</li>
	 * 	  <li>{@link InstallerProxy#getResource(String)}</li>
	 * 	  <li>{@link InstallerProxy#getString(String)}</li>
	 * 	</ul>
	 *  @throws com.zerog.ia.api.pub.InstallException  If there is a problem, you
	 *		can raise the alarm by throwing this error. Throwing this error will
	 *		pause the installation and ask the user if it should be aborted.
	 */
	public void install(InstallerProxy aProxy) throws InstallException {
		// The global logger is shared by every action, so the entry goes wherever that logger's
		// handlers write.
		Logger logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
		// The text comes from the LOG_MESSAGE installer variable. Level.ALL has the lowest level
		// value, so the record passes only when the logger and handler levels are also ALL. At the
		// default INFO level it is dropped.
		logger.log(Level.ALL, installerProxy.substitute("$LOG_MESSAGE$"));
	}

	/**
	 *  Invoked when the uninstallation starts.
	 *  @param aProxy  An instance of UninstallerProxy from which data about your
	 *   custom action is available. To get the data specific to this action,
	 *   you can call any of these "getter" methods:
	 *   <p>
	 * 	<ul>
	 * 	  <li>{@link UninstallerProxy#substitute(String)}</li>
	 * 	  <li>{@link UninstallerProxy#getVariable(String)}</li>
	 * 	  <li>{@link UninstallerProxy#getXMLData(String, java.util.List, String, String, boolean[])}</li>
	 * 	  <li>{@link UninstallerProxy#getResource(String)}</li>
	 * 	</ul>
	 *  @throws com.zerog.ia.api.pub.InstallException  If there is a problem, you
	 *		can raise the alarm by throwing this error. You should use this when
	 *		the uninstallation encounters a problem.
	 * @see com.zerog.ia.api.pub.UninstallerProxy
	 * @see #install
	 */
	public void uninstall(UninstallerProxy aProxy) throws InstallException {
		Logger logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
		// Uninstall logs the same variable, so both paths write the same message.
		logger.log(Level.ALL, installerProxy.substitute("$LOG_MESSAGE$"));
	}

 	/**
	 *  <p>If you want your action to show up on the console during installation,
	 *  you should implement this method to return a string. Whatever you return
	 *  from this method will appear on the console and only on the console.
	 *  Returning a null or empty string is okay.</p>
	 *  <p>You should not do any GUI work in this method.</p>
	 *
	 *  @return the message to be printed to the console.
	 */
	public String getInstallStatusMessage(){
		// The console label is the class name.
		return "AddLogEntry";
	}

	/**
	 *  <p>When the uninstall starts, Install Anywhere puts a message on the
	 *  console screen to let the user know what is going on. It
	 *  automatically calls the getUninstallStatusMessage method of each custom
	 *  action you set up, and sends the string this method returns to
	 *  the console.</p>
	 *  <p>If this method returns null or an empty string, there won't be a
	 *  message about this action on the screen. If this action needs to display
	 *  a progress meter while it is doing the work of uninstalling, this
	 *  method should return null or an empty string, and implement the
	 *  {@link CustomCodeActionCommon#getUninstallProgressMessage} method to return
	 *  the progress messages you want on the screen.</p>
	 *  <p>You should not do any GUI work in this method.</p>
	 *
	 *	@return the message to be added to the console during the uninstall, or
	 * 	null if nothing should be displayed.
	 */
	public String getUninstallStatusMessage(){
		// The same label is used for uninstall.
		return "AddLogEntry";
	}
}
