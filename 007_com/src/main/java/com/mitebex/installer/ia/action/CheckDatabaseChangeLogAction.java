package com.mitebex.installer.ia.action;

import com.mitebex.installer.database.DB2DatabaseUtilities;
import com.mitebex.installer.database.DatabaseUtilities;
import com.mitebex.installer.database.OracleDatabaseUtilities;
import com.mitebex.installer.database.SQLServerDatabaseUtilities;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 *  Check if the database change log exists
 */
public class CheckDatabaseChangeLogAction extends CustomCodeActionCommon {

	/** Oracle change id*/
	private static final String ORACLE_CHANGELOG_ID = "41x-16-1";
	
	/** DB2 change id*/
	private static final String DB2_CHANGELOG_ID = "41x-16-1";	

	/** SQL Server change id*/
	private static final String SQLSERVER_CHANGELOG_ID = "41x-16-1";	
	
	/** Whether or not the DB has been patched to a later version */
	private static final String DATABASE_PATCHED = "$DATABASE_PATCHED$";

	/** DatabaseUtilities object for interfacing with the database */
	private static final String USER__DATABASE__UTILITIES = "$USER_DATABASE_UTILITIES$";

	/**
	 *	Executed immediately before the install occurs.
	 *	@param installerProxy	An instance of InstallerProxy from which data about your
	 *		custom action is available. To get the data specific to this action,
	 *		you can call any of these "getter" methods:
	 * 	<p>
	 * 	<ul>
	 * 		<li>{@link InstallerProxy#substitute(String)}</li>
	 * 		<li>{@link InstallerProxy#getVariable(String)}</li>
	 * 	  	<li>{@link InstallerProxy#getXMLData(String, java.util.List, String, String, boolean[])}</li>
	 * 	  	<li>{@link InstallerProxy#getResource(String)}</li>
	 * 	  	<li>{@link InstallerProxy#getString(String)}</li>
	 * 	</ul>
	 *	@throws com.zerog.ia.api.pub.InstallException  If there is a problem, you
	 *		can raise the alarm by throwing this error. Throwing this error will
	 *		pause the installation and ask the user if it should be aborted.
	 *	@see #uninstall
	 *	@see com.zerog.ia.api.pub.InstallerProxy
	*/
	public void install(InstallerProxy installerProxy) throws InstallException {
		
		// Get the database utilities
		DatabaseUtilities databaseUtilities = (DatabaseUtilities)installerProxy.getVariable(USER__DATABASE__UTILITIES);
		
		// Any failure, including an unknown database type, forces DATABASE_PATCHED to false, i.e.
		// the upgrade path. If the change log is simply absent, the variable is left at whatever
		// value it already had.
		try {

			// Determine the change id based on the type of database
			String id = null;
			// The three ids are identical but kept separate per database type. If the variable
			// holds null or another type, no branch matches and the exception below is thrown.
			if (databaseUtilities instanceof OracleDatabaseUtilities)
				id = ORACLE_CHANGELOG_ID;
			else if (databaseUtilities instanceof DB2DatabaseUtilities)
				id = DB2_CHANGELOG_ID;		
			else if (databaseUtilities instanceof SQLServerDatabaseUtilities)
				id = SQLSERVER_CHANGELOG_ID;				

			// The database type must be known
			if (id == null)
				throw new IllegalStateException("Could not figure out which database type is used.");			
			
			// Determine if the database is current or not
			if (databaseUtilities.changeLogIsPresent(id))
				installerProxy.setVariable(DATABASE_PATCHED, true);
			
		} catch (Exception ex) {
			
			// Fall back to upgrade
			installerProxy.setVariable(DATABASE_PATCHED, false);
			
			// Log it
			propertyManager.logAndSetError(ex);
		}				
	}

	/**
	 *	Executed immediately before uninstallation begins. If you need to get
	 *	data from the installer.properties file, you must perform
	 *	 your work from this function since we delete
	 *	installer.properties at the end of the uninstall process.
	 *	@param uninstallerProxy	An instance of UninstallerProxy from which data about your
	 *		custom action is available. To get the data specific to
	 *		this action, you can call any of these "getter" methods:
	 * 		<p>
	 * 		<ul>
	 * 			<li>
	 *				{@link UninstallerProxy#substitute(String)}
	 *			</li>
	 * 			<li>
	 *				{@link UninstallerProxy#getVariable(String)}
	 *			</li>
	 * 		  	<li>
	 *				{@link UninstallerProxy#getXMLData(String, java.util.List, String, String, boolean[])}
	 *			</li>
	 * 		  	<li>
	 *				{@link UninstallerProxy#getResource(String)}
	 *			</li>
	 * 			<li>{@link UninstallerProxy#getString(String)}</li>
	 * 		</ul>
	 *	@throws com.zerog.ia.api.pub.InstallException  If there is a problem, you
	 *		can raise the alarm by throwing this error. You should use this when
	 *		the uninstallation encounters a problem.
	 *	@see #install
	 *	@see com.zerog.ia.api.pub.UninstallerProxy
	 */
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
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
	public String getInstallStatusMessage() {
		// Shown on the console while the check runs.
		return "Checking to see if database is patched to a version greater than the installer.";
	}

	/**
	 *	When the uninstall starts, Install Anywhere puts a message on the
	 *  console screen to let the user know what is going on. It
	 *	automatically calls the getUninstallStatusMessage method of each custom
	 *	action you set up, and sends the string this method returns to
	 *  the console.
	 *	<p>If this method returns null or an empty string, there won't be a
	 *  message about this action on the screen. If this action needs to display
	 *  a progress meter while it is doing the work of uninstalling, this
	 *	method should return null or an empty string, and implement the
	 *  {@link #getUninstallProgressMessage} method to return
	 *  the progress messages you want on the screen.
	 *	<p>You should not do any GUI work in this method.
	 *	@return the message to be added to the console during the uninstall, or
	 *  null if nothing should be displayed.
	 */
	public String getUninstallStatusMessage() {
		// This action does nothing on uninstall.
		return "Nothing to uninstall";
	}

}
