package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

/**
 * When the option to preserve the data is selected, configuration files need to be copied out
 * of the installation directory so that they are preserved during uninstall. Depending on
 * $USER_PRESERVE_OPERATION$, this class backs them up to the common directory or restores them.
 */
public class PreserveFilesDuringUninstall extends CustomCodeActionCommon
{
	/**
	 * Nothing happens at install time. Both the backup and the restore run during uninstall.
	 */
	public void install(InstallerProxy installerProxy) throws InstallException	{}

	/**
	 * Copies a file from the source directory into the destination directory, if the source
	 * file exists.
	 */
	protected void preserveFile(String fileName, String sourcePath, String destPath) throws Exception
	{
		File srcObject = new File(FileUtils.removeTrailingSlash(sourcePath) + File.separator + fileName);			
		// A missing source file is skipped without error.
		if(!srcObject.exists())
			return;

		File destObject = new File(FileUtils.removeTrailingSlash(destPath) + File.separator + fileName);
		// mkdirs also creates a directory named after the file, and delete removes that empty
		// leaf, or an existing older file. This leaves the parent directories present and the
		// target name free for the copy.
		destObject.mkdirs();
		destObject.delete();
		FileUtils.copyFile(srcObject, destObject);
	}	
	
	@LoggedException
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException
	{
		propertyManager.clearError();
		try
		{
			// setup the install directory.
			String basePath = installerProxy.substitute("$USER_INSTALL_DIR$");
			// Drops a trailing separator so the joined paths below don't get a doubled one.
			basePath = FileUtils.removeTrailingSlash(basePath);
			
			// determine the operation (either out (backup) or in (RESTORE-DELETE)).
			boolean inOperation = installerProxy.substitute("$USER_PRESERVE_OPERATION$").equalsIgnoreCase("RESTORE");

			// setup some path locations relative to the install directory.
			String commonPath = basePath + File.separator + "common";
			String webserverPath = basePath + File.separator + "webserver" + File.separator + "etc";
			String nodePath = basePath + File.separator + "node"
				+ File.separator + "assets" + File.separator + "config";
			
			if(inOperation)
			{
				preserveFile("jetty.xml", commonPath, webserverPath);
				preserveFile("node.properties", commonPath, nodePath);
				// The copies in common are removed only after a restore. If either preserveFile
				// throws, these deletes are skipped and common keeps the files.
				new File(commonPath + File.separator + "jetty.xml").delete();
				new File(commonPath + File.separator + "node.properties").delete();
			}
			else
			{
				preserveFile("jetty.xml", webserverPath, commonPath);
				preserveFile("node.properties", nodePath, commonPath);

			}
		}
		catch(Exception e)
		{
			System.out.println(FileUtils.formatError(e));
			propertyManager.logAndSetError(e);
		}
	}

	public String getInstallStatusMessage()
	{
		return "PreserveProperties";
	}

	public String getUninstallStatusMessage()
	{
		return "PreserveProperties";
	}
}
