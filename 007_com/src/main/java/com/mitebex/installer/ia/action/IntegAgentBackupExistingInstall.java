package com.mitebex.installer.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class IntegAgentBackupExistingInstall extends CustomCodeAction
{
	private static final int INT_MAX_DIR_EXTENSION=Integer.MAX_VALUE;

	public void install(InstallerProxy ip) throws InstallException
	{
		String backupDir = new String("");
		ip.setVariable("USER_RENAME_DIR_ERROR","");

		//Get the install location on the local filesystem specified by the user from the gui
		String installDir=ip.substitute("$USER_INSTALL_DIR$");
		File fInstallDir = new File(installDir);

		//If the install location from the gui exists, rename it, then install the new version in its place
		if(fInstallDir.exists())
		{
			backupDir = backupDir(installDir);
		}

		// "fail" comes back from backupDir when the rename failed. An empty string means no
		// previous install existed.
		if(backupDir.equals("fail"))
		{
			ip.setVariable("USER_RENAME_DIR_ERROR","FAIL");
		}
		ip.setVariable("USER_BACKUP_DIR", backupDir);
	}

	private String backupDir(String p_installDir)
	{
		String newDir = new String("");
		File oldDir = null;

		String strRaw_installDir = p_installDir;

		int iLengthInstallDir = p_installDir.length();

		char[] aChars_installDir = p_installDir.toCharArray();

		//checks for one or more $ at end, or one or more / at end
		int iOffset = 0;
		// Each pass cuts one more character off the end of the original path, counted by iOffset.
		// For example "ab$" (length 3) matches, so the first pass copies 2 characters and gives
		// "ab", which no longer matches.
		while(strRaw_installDir.matches("\\w*\\$")||strRaw_installDir.matches("\\w*/$"))
		{
			strRaw_installDir = String.copyValueOf(aChars_installDir, 0 , iLengthInstallDir-1-iOffset);
			iOffset++;
		}

		// Picks the first free suffix: "dir.0", or "dir.1" if that exists, and so on. Only one
		// rename is tried.
		for(int i=0; i < INT_MAX_DIR_EXTENSION; i++)
		{
			String s = strRaw_installDir+"."+i;
			File fDir = new File(s);
			if(fDir.exists())
				continue;
			else
			{
				oldDir = new File(p_installDir);
				System.out.println("Renaming "+p_installDir+" to "+s);

				if(oldDir.renameTo(fDir))
				{
					newDir=s;
				}
				else
				{
					newDir="fail";
				}

				break;
			}
		}
		return newDir;
	}

	public String getInstallStatusMessage()
	{
		return "Backing up previous install";
	}

	public void uninstall(UninstallerProxy up) throws InstallException
	{
	}

	public String getUninstallStatusMessage()
	{
		return "";
	}

}
