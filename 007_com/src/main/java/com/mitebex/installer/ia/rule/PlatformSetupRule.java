package com.mitebex.installer.ia.rule;

import com.zerog.ia.api.pub.CustomCodeRule;
import com.zerog.ia.api.pub.SimpleRegistryManager;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

/**
 * Sets up the look and feel, the platform specific installer variables and the global logger.
 */
public class PlatformSetupRule extends CustomCodeRule 
{
	/**
	 * Static, so the setup runs at most once per JVM.
	 */
	private static boolean initialized = false;

	private static String OS_ARCH_PROP = "os.arch";

    public boolean evaluateRule() 
	{
	    // Later evaluations return true even if the first one returned false.
	    if(initialized)
	    {
	        return true;
	    }

	    // Set before any work, so a failed look-and-feel setup is not retried.
	    initialized = true;
		boolean isPlatformSupported = true;

		// use the cross platform look and feel
		try
		{
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
		catch (Exception except)
		{
			System.out.println(except.getLocalizedMessage());
			except.printStackTrace();
			// Returns before any platform variables or the logger are set.
			return false;
		}

		String platformOS = ruleProxy.substitute("$lax.resource.dir$");
		// Null becomes "" and the value is upper-cased, so the RISC test below is case-insensitive
		// and never matches a missing property.
		String osArch = System.getProperty(OS_ARCH_PROP);
		if (osArch == null)
		{
			osArch = "";
		}
		else
		{
			osArch = osArch.toUpperCase();
		}

		// These are substring checks taken in order, and the first match wins. Windows sets no
		// Java or ps variables.
		if (platformOS.indexOf("Windows") != -1)
		{
			// this IAcustom variable tells the components to assume Windows
			ruleProxy.setVariable("$USER_OS_TYPE$", "Windows");
			ruleProxy.setVariable("$USER_OS_EXT$", "exe");
			ruleProxy.setVariable("$USER_SQLSERVER_INSTALLED$", "false");

			// test writing to the registry and remove the test value again
			SimpleRegistryManager registry = (SimpleRegistryManager) ruleProxy.getService(SimpleRegistryManager.class);
			if(registry.setRegistryKeyValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server", "MiteBexTelviRoTestItem", "TEST"))
			{
				registry.deleteRegistryKeyValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server", "MiteBexTelviRoTestItem");
			}
		}
		else if ((platformOS.indexOf("Solaris") != -1) || (platformOS.indexOf("SunOS") != -1))
		{
			// this IA custom variable tells the components to assume Solaris
			ruleProxy.setVariable("$USER_OS_TYPE$", "Solaris");
			ruleProxy.setVariable("$USER_OS_EXT$", "bin");
			ruleProxy.setVariable("$USER_JAVA_SERVER$", "-server");
			ruleProxy.setVariable("$USER_JAVA_EXEC$", "jre/bin/");
			ruleProxy.setVariable("$USER_PS_OPTIONS$", "");
		}
		else if (platformOS.indexOf("AIX") != -1)
		{
			// this IA custom variable tells the components to assume AIX
			ruleProxy.setVariable("$USER_OS_TYPE$", "AIX");
			ruleProxy.setVariable("$USER_OS_EXT$", "bin");
			ruleProxy.setVariable("$USER_JAVA_SERVER$", "");
			ruleProxy.setVariable("$USER_JAVA_EXEC$", "jre/bin/");
			ruleProxy.setVariable("$USER_PS_OPTIONS$", "");
		}
		else if (platformOS.indexOf("Linux") != -1)
		{
			// this IA custom variable tells the components to assume Linux
			ruleProxy.setVariable("$USER_OS_TYPE$", "Linux");
			ruleProxy.setVariable("$USER_OS_EXT$", "bin");
			ruleProxy.setVariable("$USER_JAVA_SERVER$", "-server");
			ruleProxy.setVariable("$USER_JAVA_EXEC$", "jre/bin/");
			ruleProxy.setVariable("$USER_PS_OPTIONS$", "");
		}
		else if ((platformOS.indexOf("HP-UX") != -1) || (platformOS.indexOf("HPUX") != -1))
		{
			// this IA custom variable tells the components to assume HPUX
			ruleProxy.setVariable("$USER_OS_TYPE$", "HPUX");
			ruleProxy.setVariable("$USER_OS_EXT$", "bin");
			ruleProxy.setVariable("$USER_JAVA_SERVER$", "-server");
			// Any architecture containing RISC takes the PA_RISC2.0 path; everything else,
			// including an empty value, takes IA64N.
			if (osArch.contains("RISC"))
			{
				ruleProxy.setVariable("$USER_JAVA_EXEC$", "sdk/bin/PA_RISC2.0/");
			}
			else
			{
				ruleProxy.setVariable("$USER_JAVA_EXEC$", "sdk/bin/IA64N/");
			}
			ruleProxy.setVariable("$USER_PS_OPTIONS$", "x");
		}
		else
		{
			isPlatformSupported = false;
		}

		if (isPlatformSupported)
		{
			FileHandler fileHandler = null;

			// add a global logger
			Logger logger = Logger.getLogger("global");
			// Level ALL is needed for the Level.ALL records in WriteProperties to be logged.
			logger.setLevel(Level.ALL);
			
			// The unresolved template is stored, for example
			// "$TEMP_DIR$$/$ap_installer_logfile.xml" for prefix "ap". Only the FileHandler gets
			// the substituted path.
			String logFileName = "$TEMP_DIR$" + "$/$" + ruleProxy.getValue("LogFilenamePrefix") + "_installer_logfile.xml";
			ruleProxy.setVariable("$USER_LOGGER_FILENAME$", logFileName);

			try
			{
				// FileHandler defaults to XMLFormatter, which matches the .xml name.
				fileHandler = new FileHandler(ruleProxy.substitute(logFileName));
				logger.addHandler(fileHandler);
			}
			catch (Exception except)
			{
				// On failure fileHandler stays null, and that null is still published below.
				System.out.println("An error occured while attempting to create a file handler for global logging. No global logging will be available.");
			}
			
			// provide access to the global logger
			ruleProxy.setVariable("$USER_LOGGER$", logger);

			// provide access to the filehandle for closing later on
			ruleProxy.setVariable("$USER_LOGGER_FILEHANDLER$", fileHandler);
		}

		// Unsupported platforms return false without a logger or logger variables.
		return isPlatformSupported;
	}
}
