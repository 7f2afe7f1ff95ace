package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/**
 *  Installer action to back up the existing install folder
 */
public class BackupInstallFolder extends CustomCodeActionCommon {
	
	/**
	 * Separator placed between the folder name and the numeric suffix, e.g. "/opt/app" becomes
	 * "/opt/app.0".
	 */
	private static final String STR_EXTENSION = ".";
	/**
	 * The upper bound on the suffix search; in practice the search ends at the first free name.
	 */
	private static final int INT_MAX_DIR_EXTENSION = Integer.MAX_VALUE;		
	
	/**
	 *  Copy a file from the backup directory into the new install directory
	 *  @param lpName Name of file
	 *  @param aOldLabel Source directory
	 *  @param aNewLabel Destination directory
	 */		
	protected void preserveFile(String lpName, String aOldLabel, String aNewLabel) throws Exception {
		// Trailing slashes are stripped so the joined path never has a doubled separator.
		File oFile = new File(FileUtils.removeTrailingSlash(aOldLabel) + File.separator + lpName);
		// Files absent from the backup are skipped silently, so optional files need no separate
		// check.
		if (!oFile.exists())
			return;
		File nFile = new File(FileUtils.removeTrailingSlash(aNewLabel) + File.separator + lpName);
		// mkdirs on the full file path also creates a directory with the file's own name. The
		// delete removes that empty leaf and keeps its parents, so the copy writes a file rather
		// than targeting a directory. The two calls must stay in this order.
		nFile.mkdirs();
		nFile.delete();
		FileUtils.copyFile(oFile, nFile);		
	}	
	
	/**
	 *  Move a directory to a backup directory with an extension #
	 *  @param aLabel Name of directory
	 *  @return Name of the backup directory, or null if no free name was found
	 */		
	protected String backupDir(String aLabel) throws Exception {
		// The lowest unused suffix is taken. If app.0 and app.1 exist, the folder becomes app.2.
		for (int index = 0; index < INT_MAX_DIR_EXTENSION; ++index) {	
			aLabel = FileUtils.removeTrailingSlash(aLabel);
			String newLabel = aLabel + STR_EXTENSION + index;
			File nDir = new File(newLabel);
			if (!nDir.exists()) {				
				File oDir = new File(aLabel);
				// The rename result is not used here. install() confirms the move by checking that
				// the returned folder exists.
				oDir.renameTo(nDir);		
				return newLabel;
			}
		}	
		// Reached only when every suffix is already taken.
		return null;	
	}	
	
	/**
	 *  Invoked when the installation starts.  In this method we back up the install folder
	 *  and restore the files we wish to preserve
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
		
		// Clear any previous error
		propertyManager.clearError();
		
		// Every failure is printed and recorded through the property manager rather than thrown,
		// so the installer itself carries on.
		try {		
			
			// Retrieve install dir name
			String oDirLabel = installerProxy.substitute("$USER_INSTALL_DIR$");
			
			// No previous install
			if (!new File(oDirLabel).exists() || FileUtils.isEmpty(oDirLabel))
				return;			
			
			// Back up the install directory
			IASys.out.println(propertyManager.getResource("BackupInstallFolder") + " - " + oDirLabel);			
			// Null means no free backup name was found.
			String bDirLabel = null;
			if ((bDirLabel = backupDir(oDirLabel)) == null)
				throw new Exception(propertyManager.getResource("NoDirNames"));
			File bDir = new File(bDirLabel);
			// A failed rename leaves the backup name unused, and this check catches that case.
			if (!bDir.exists())
				throw new Exception(propertyManager.getResource("BackupFailed"));
			
			// Both paths end with a separator so subfolder names can be appended directly.
			String oldPath = FileUtils.removeTrailingSlash(bDirLabel) + File.separator;
			String newPath = FileUtils.removeTrailingSlash(oDirLabel) + File.separator;	
			
			// Preserve files
			preserveFile("installer.properties", oldPath + "common", newPath + "common");					
			preserveFile("createdb.sql", oldPath + "common", newPath + "common");
			preserveFile("createuser.sql", oldPath + "common", newPath + "common");				
			preserveFile("dropall.sql", oldPath + "common", newPath + "common");
			preserveFile("common.properties", oldPath + "common", newPath + "common");
			// node.properties sits three folders deep, under node/assets/config, in both trees.
			preserveFile("node.properties", oldPath + "node" + File.separator + "assets" + File.separator + "config", newPath + "node" + File.separator + "assets" + File.separator + "config");
			preserveFile("jetty.xml", oldPath + "webserver" + File.separator + "conf", newPath + "webserver" + File.separator + "etc");	
							
		}
		catch (Exception ex) {
			
			// Show error
			System.out.println(FileUtils.formatError(ex));
			// Records the error so later steps can see this action failed.
			propertyManager.logAndSetError(ex);			

		}	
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
		return "BackupInstallFolder";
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
		return "BackupInstallFolder";
	}
}
