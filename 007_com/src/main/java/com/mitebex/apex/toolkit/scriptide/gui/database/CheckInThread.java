package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptType;
import com.mitebex.apex.toolkit.scriptide.util.FileUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Enumeration;

import javax.swing.JOptionPane;

class CheckInThread implements Runnable
{

	//Constructors
	public CheckInThread(DatabaseController controller, WSItem item)
	{
		//Assign parameters
		this.controller = controller;
		this.item = item;
	}

	public void run()
	{
		//Check in the item
		try
		{
			this.checkIn();
		}
		catch (Exception e)
		{
			ErrorHandler.nonfatalInform(DatabaseController.getParentComponent(this.controller), e);
			DatabaseController.getProgressDialog(this.controller).setVisible(false);
		}
	}

	//Management
	private void checkIn() throws SQLException, IOException
	{
		//Close the item's scripts
		this.closeScripts(this.item);

		//Get a database connection
		Connection connection = DatabaseController.getConnection(this.controller);

		try
		{
			//If the operation was canceled
			if (DatabaseController.getProgressDialog(this.controller).isCanceled())
			{
				//Exit the method
				return;
			}

			//For each child of the item, check it in
			Enumeration<?> organizations = DatabaseController.getWorkspace(this.controller).getBranch(this.item).children();
			while (organizations.hasMoreElements() && !DatabaseController.getProgressDialog(this.controller).isCanceled())
			{
				//Get the organization
				WSOrganization organization = (WSOrganization) organizations.nextElement();
				DBOrganization dborg = DatabaseController.getDatabaseService(this.controller).getOrganization(organization.getOrgId(), connection);

				//If the organization does not exist
				if (dborg == null)
				{
					throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[1]);
				}

				//For each child of the organization, check it in
				Enumeration<?> packages = organization.children();
				while (packages.hasMoreElements() && !DatabaseController.getProgressDialog(this.controller).isCanceled())
				{
					this.checkIn((WSScriptPackage) packages.nextElement(), dborg, connection);
				}
			}
			DatabaseController.getProgressDialog(this.controller).setNote(StandardMessages.newInstance(STRINGS[0]));
			DatabaseController.getProgressDialog(this.controller).complete();
		}
		finally
		{
			//If the operation was canceled
			if (DatabaseController.getProgressDialog(this.controller).isCanceled())
			{
				//Dismiss the progress monitor
				DatabaseController.getProgressDialog(this.controller).setVisible(false);
			}

			//Close the connection
			connection.close();
		}
	}

	//Helpers
	private void closeScripts(WSItem item)
	{
		//For each script that is a child of the provided Workspace item
		Enumeration<?> scriptsEnum = DatabaseController.getWorkspace(this.controller).getScripts(item);
		while (scriptsEnum.hasMoreElements())
		{
			WSScript script = (WSScript) scriptsEnum.nextElement();

			//If the script is in the scripts list
			if (DatabaseController.getDesktop(this.controller).contains(script))
			{
				//Remove the script from the scripts list
				DatabaseController.getDesktop(this.controller).remove(DatabaseController.getDesktop(this.controller).find(script));
			}
		}

		//Return
		return;
	}

	private void checkIn(WSScriptPackage wssp, DBOrganization organization, Connection connection) throws SQLException, IOException
	{
		//Update the progress monitor
		DatabaseController.getProgressDialog(this.controller).setNote(StandardMessages.newInstance(STRINGS[17], wssp.getName()));

		//Get the script package from the database
		DBScriptPackage scriptPackage = DatabaseController.getDatabaseService(this.controller).getScriptPackage(organization.getOrgId(), wssp.getName(), connection);

		//If the operation was canceled
		if (DatabaseController.getProgressDialog(this.controller).isCanceled())
		{
			//Exit the method
			return;
		}

		//Check the script package into the database
		//If the script package did not exist in the database
		if (scriptPackage == null)
		{
			//Build the dialog options
			Object[] options = new Object[] { Localization.getLabel(STRINGS[16]),
				Localization.getLabel(STRINGS[5]), Localization.getLabel(STRINGS[14]) };

			//Get confirmation to create a script package
			int responseIndex = JOptionPane.showOptionDialog(DatabaseController.getParentComponent(this.controller),
					StandardMessages.newInstance(STRINGS[22], wssp.getName()),
					StandardMessages.newInstance(STRINGS[28]), JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
			switch (responseIndex)
			{
				default:
					//Cancel the operation
					DatabaseController.getProgressDialog(this.controller).cancel();
				case 1:
					return;

				//Create the script package
				case 0:
					//Create the script package
					DatabaseController.getProgressDialog(this.controller).setNote(StandardMessages.newInstance(STRINGS[20], wssp.getName()));
					scriptPackage = DatabaseController.getDatabaseService(this.controller).createScriptPackage(organization.getOrgId(), wssp.getName(),
							wssp.getType(), wssp.getDescription(), connection);

					//If the operation was canceled
					if (DatabaseController.getProgressDialog(this.controller).isCanceled())
					{
						//Exit the method
						return;
					}
			}
		}
		//Else, check that the script package types match
		else if (scriptPackage.getType() != wssp.getType())
		{
			//Build the dialog options
			Object[] options = new Object[] { Localization.getLabel(STRINGS[5]),
				Localization.getLabel(STRINGS[14]) };

			//Ask the user how to handle the conflicting type
			int responseIndex = JOptionPane.showOptionDialog(DatabaseController.getParentComponent(this.controller),
					StandardMessages.newInstance(STRINGS[18], scriptPackage.getName(),
							scriptPackage.getType(), wssp.getType()),
					StandardMessages.newInstance(STRINGS[25]), JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			switch (responseIndex)
			{
				default:
					//Cancel the operation
					DatabaseController.getProgressDialog(this.controller).cancel();
				case 0:
					return;
			}
		}
		//Else
		else
		{
			//If the script package descriptions do not match
			if (!scriptPackage.getDescription().equals(wssp.getDescription()))
			{
				//Build the dialog options
				Object[] options = new Object[] { Localization.getLabel(STRINGS[13]),
					Localization.getLabel(STRINGS[5]), Localization.getLabel(STRINGS[14]) };

				//Get confirmation to overwrite the description
				int responseIndex = JOptionPane.showOptionDialog(DatabaseController.getParentComponent(this.controller),
						StandardMessages.newInstance(STRINGS[24], wssp.getName()),
						StandardMessages.newInstance(STRINGS[27]), JOptionPane.DEFAULT_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
				switch (responseIndex)
				{
					default:
						//Cancel the operation
						DatabaseController.getProgressDialog(this.controller).cancel();
					case 1:
						return;

					//Update the script package
					case 0:
						DatabaseController.getProgressDialog(this.controller).setNote(StandardMessages.newInstance(STRINGS[19], wssp.getName()));
						DatabaseController.getDatabaseService(this.controller).updateScriptPackage(scriptPackage, scriptPackage.getName(),
								wssp.getDescription(), connection);

						//If the operation was canceled
						if (DatabaseController.getProgressDialog(this.controller).isCanceled())
						{
							//Exit the method
							return;
						}
				}
			}
		}

		//For each child of the script package, check it in
		Enumeration<?> packageVersions = wssp.children();
		while (packageVersions.hasMoreElements() && !DatabaseController.getProgressDialog(this.controller).isCanceled())
		{
			this.checkIn((WSPackageVersion) packageVersions.nextElement(), scriptPackage, connection);
		}

		//If the script package has no children
		WSScriptPackage databaseWSSP = DatabaseController.getWorkspace(this.controller).getScriptPackage(
				DatabaseController.getWorkspace(this.controller).getOrganization(organization.getName()), wssp.getName());
		if (databaseWSSP.getChildCount() == 0)
		{
			//Build the dialog options
			Object[] options = new Object[] { Localization.getLabel(STRINGS[26]),
				Localization.getLabel(STRINGS[23]), Localization.getLabel(STRINGS[14]) };

			//Get confirmation to delete the script package from the workspace
			int responseIndex = JOptionPane.showOptionDialog(DatabaseController.getParentComponent(this.controller),
					StandardMessages.newInstance(STRINGS[21], databaseWSSP.getName()),
					StandardMessages.newInstance(STRINGS[15]), JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
			switch (responseIndex)
			{
				default:
					//Cancel the operation
					DatabaseController.getProgressDialog(this.controller).cancel();
					return;

				//Delete the script package from the workspace
				case 0:
					//Delete the script package from the workspace
					DatabaseController.getWorkspace(this.controller).delete(databaseWSSP);
				case 1:
					return;
			}
		}
	}

	private void checkIn(WSPackageVersion wspv, DBScriptPackage dbsp, Connection connection) throws SQLException, IOException
	{
		//Update the progress monitor
		DatabaseController.getProgressDialog(this.controller).setNote(StandardMessages.newInstance(STRINGS[12], wspv.getName(), dbsp.getName()));

		//If the package version already exists in the database
		if (DatabaseController.getDatabaseService(this.controller).isPackageVersion(dbsp, wspv.getVersion(), connection))
		{
			//If the operation was canceled
			if (DatabaseController.getProgressDialog(this.controller).isCanceled())
			{
				//Exit the method
				return;
			}

			//Build the dialog options
			Object[] options = new Object[] { Localization.getLabel(STRINGS[13]),
				Localization.getLabel(STRINGS[5]), Localization.getLabel(STRINGS[14]) };

			//Get confirmation to overwrite the package version
			int responseIndex = JOptionPane.showOptionDialog(DatabaseController.getParentComponent(this.controller),
					StandardMessages.newInstance(STRINGS[2], wspv.getVersion(), dbsp.getName()),
					StandardMessages.newInstance(STRINGS[3]), JOptionPane.DEFAULT_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
			switch (responseIndex)
			{
				default:
					//Cancel the operation
					DatabaseController.getProgressDialog(this.controller).cancel();
				case 1:
					return;

				//Break out of this case block
				case 0:
					break;
			}
		}

		//If the package version is currently in PRODUCTION
		if (wspv.getStatus() == ScriptPackageVersionStatus.PRODUCTION)
		{
			//Update the progress monitor
			DatabaseController.getProgressDialog(this.controller).setNote(StandardMessages.newInstance(STRINGS[4], dbsp.getName()));

			//Get the production version
			DBPackageVersion productionVersion = DatabaseController.getDatabaseService(this.controller).getProductionVersion(dbsp, connection);

			//If the operation was canceled
			if (DatabaseController.getProgressDialog(this.controller).isCanceled())
			{
				//Exit the method
				return;
			}

			//If one was found
			if (productionVersion != null)
			{
				//Build the dialog options
				Object[] options = new Object[] { Localization.getLabel(STRINGS[13]),
					Localization.getLabel(STRINGS[5]), Localization.getLabel(STRINGS[14]) };

				//Get confirmation to archive the production version
				int responseIndex = JOptionPane.showOptionDialog(DatabaseController.getParentComponent(this.controller),
						StandardMessages.newInstance(STRINGS[10], dbsp.getName()),
						StandardMessages.newInstance(STRINGS[6]), JOptionPane.DEFAULT_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
				switch (responseIndex)
				{
					default:
						//Cancel operation
						DatabaseController.getProgressDialog(this.controller).cancel();
					case 1:
						return;

					//Archive the production version
					case 0:
						//Move current production
						DatabaseController.getProgressDialog(this.controller).setNote(StandardMessages.newInstance(STRINGS[9],
								productionVersion.getVersion(), dbsp.getName()));
						DatabaseController.getDatabaseService(this.controller).updatePackageVersion(productionVersion, productionVersion.getVersion(),
								ScriptPackageVersionStatus.ARCHIVE, productionVersion.getNotes(), connection);

						//If the operation was canceled
						if (DatabaseController.getProgressDialog(this.controller).isCanceled())
						{
							//Exit the method
							return;
						}
				}
			}
		}

		//Create the package version in the database
		DatabaseController.getProgressDialog(this.controller).setNote(StandardMessages.newInstance(STRINGS[11], wspv.getVersion(), dbsp.getName()));

		DBPackageVersion packageVersion = DatabaseController.getDatabaseService(this.controller).createPackageVersion(dbsp, wspv.getVersion(),
				wspv.getStatus(), wspv.getNotes(), connection);
		Enumeration<?> children = wspv.children();
		while (children.hasMoreElements())
		{
			WSScriptType scriptType = (WSScriptType) children.nextElement();

			Enumeration<?> pkgscripts = scriptType.children();
			while (pkgscripts.hasMoreElements())
			{
				WSScript script = (WSScript) pkgscripts.nextElement();

				//Update the progress monitor
				DatabaseController.getProgressDialog(this.controller).setNote(
						StandardMessages.newInstance(STRINGS[8], script.getName(), wspv.getVersion(), dbsp.getName()));

				//Open the script source
				BufferedReader scannerStream = FileUtilities.getFileReader(script.getCodePath(), script.getEncoding());

				try
				{
					//Copy the script
					DatabaseController.getDatabaseService(this.controller).createScript(packageVersion, scriptType.getType(), script.getName(),
							script.getNotes(), scannerStream, (int) (script.getCodePath().length() / 2) - 1, connection);
				}
				finally
				{
					//Close the stream
					scannerStream.close();
				}
			}
		}

		//Remap new version to bindings
		WSScriptPackage scriptPackage = (WSScriptPackage) wspv.getParent();

		WSOrganization organization = (WSOrganization) scriptPackage.getParent();
		organization = DatabaseController.getWorkspace(this.controller).getOrganization(organization.getName());

		scriptPackage = DatabaseController.getWorkspace(this.controller).getScriptPackage(organization, scriptPackage.getName());

		WSPackageVersion update = DatabaseController.getWorkspace(this.controller).getPackageVersion(scriptPackage, wspv.getName());

		//Build the note for the updated package version
		String note = MessageFormat.format(Localization.getMessage(STRINGS[7]), packageVersion.getRevision().longValue());
		try
		{
			//Try to update the package version
			DatabaseController.getWorkspace(this.controller).update(update, packageVersion.getVersion(), packageVersion.getRevision(), note);
		}
		catch (IllegalArgumentException iae)
		{
			//Remove the package version from the workspace
			DatabaseController.getWorkspace(this.controller).delete(update);
		}
	}

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();

		//Single characters are masked twice
		if (chars.length == 1)
		{
			chars[0] ^= 5;
		}

		//Unmask each character with the repeating key
		for (int index = 0; index < chars.length; index++)
		{
			int mask;
			switch (index % 5)
			{
				case 0:
					mask = 93;
					break;
				case 1:
					mask = 74;
					break;
				case 2:
					mask = 123;
					break;
				case 3:
					mask = 12;
					break;
				default:
					mask = 5;
					break;
			}
			chars[index] ^= mask;
		}
		return new String(chars).intern();
	}

	//Variables
	private static final String[] STRINGS = new String[] {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("") };

	private WSItem item;

	/**
	 * Reference to the <code>DatabaseController</code> that instantiated this
	 * instance.
	 */
	final DatabaseController controller;
}
