/*
 * Writes the settings chosen during installation to disk. install reads three installer flags. For
 * each one that is set, it updates the web server port in a Jetty XML config, rewrites selected
 * keys in the node properties file, or writes a new credentials properties file. Every value comes
 * from variable substitution on the shared installerProxy. Failures are recorded through
 * propertyManager instead of being thrown, and uninstall does nothing.
 */
package com.mitebex.installer.ia.action;

import com.mitebex.installer.support.io.FileUtils;
import com.mitebex.installer.support.io.SecuredPersistentProperties;
import com.mitebex.installer.support.xml.WebConfigXML;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WriteProperties extends CustomCodeActionCommon 
{
    
    @Override
	public void install(InstallerProxy proxy) throws InstallException 
	{       
		// Clears any earlier error so that only failures from this run stay recorded.
		propertyManager.clearError();
	
		try
		{
		    // log progress to the global logger
            Logger logger = Logger.getLogger("global");
            logger.log(Level.ALL, "Saving properties.");
			
            // A flag counts as set when its substituted text is non-empty, so any text at all
            // enables the matching step.
            boolean installWebserver = installerProxy.substitute("$USER_INSTALL_WEBSERVER$").length() > 0;
			boolean installNode = installerProxy.substitute("$USER_INSTALL_NODE$").length() > 0;
			boolean installSDEInt = installerProxy.substitute("$USER_INSTALL_SDEI$").length() > 0;
			
			// The steps run in the order web server, node, SDEI; an exception in one skips the
			// later ones because they share a single try block.
			if(installWebserver)
			    saveWebserverProperties();
			
			if(installNode)
			    saveNodeProperties();
			
			if(installSDEInt)
			    saveSDEIProperties();
		}
		catch (Exception except)
		{			
		    // format error for human readibility
            System.out.println(FileUtils.formatError(except));
            // The error is recorded, not rethrown, so install returns normally even when a save
            // fails.
            propertyManager.logAndSetError(except);
		}
	}
	
	public void uninstall(UninstallerProxy proxy)
			throws InstallException 
	{
	}

	public String getInstallStatusMessage() 
	{
		return "WriteProperties";
	}

	public String getUninstallStatusMessage() 
	{
		return "WriteProperties";
	}
		
	/**
	 * This method saves the webserver properties.
	 * 
	 *
	 * @throws Exception
	 */
    protected void saveWebserverProperties() throws Exception
    {
        String webPort = installerProxy.substitute("$USER_WEBSERVER_PORT$");

        String configFile = installerProxy.substitute("$USER_INSTALL_DIR$") + "/webserver/etc/jetty.xml";
        // This is a static field shared by all WebConfigXML objects, and it is assigned before the
        // config object is built.
        WebConfigXML.emptyDTD = installerProxy.substitute("$INSTALLER_TEMP_DIR$"+"$/"+"$empty.dtd");
        WebConfigXML webConfig = new WebConfigXML(configFile);
        webConfig.setPort(webPort);
        webConfig.write();
    }
    
    /**
     * This method saves the SDEI properties
     * 
     *
     * @throws Exception
     */
    protected void saveSDEIProperties() throws Exception
    {
        String pathToSave = installerProxy.substitute("$USER_PROP_SAVE_PATH$");
        String apwsUser = installerProxy.substitute("$USER_APWS_UN$");
        String apwsURL = installerProxy.substitute("$USER_APWS_URL$");
        String apwsPass = installerProxy.substitute("$USER_APWS_PW$");
        
        Properties props = new Properties();
        props.setProperty("username", apwsUser);
        props.setProperty("password", apwsPass);
        props.setProperty("url", apwsURL);
        
        File file = new File(pathToSave);
        try
        {
            // Opening the stream creates or truncates the file, so it ends up holding only these
            // three keys.
            FileOutputStream fs = new FileOutputStream(file);
            props.store(fs, null);
        }
        catch (Exception except)
        {
            except.printStackTrace();
            
            // format error for human readibility
            System.out.println(FileUtils.formatError(except));
            // Failures are handled here, so the catch in install never sees them.
            propertyManager.logAndSetError(except);
        }
    }
    
	/**
	 * This method saves the Node properties
	 * 
	 *
	 * @throws Exception
	 */
	protected void saveNodeProperties() throws Exception
	{
		String osType = installerProxy.substitute("$USER_OS_TYPE$");
		// Only a value equal to "true", ignoring case, skips the phone engine; an empty value
		// keeps it.
		boolean skipPhone = installerProxy.substitute("$USER_SKIP_PHONE$").compareToIgnoreCase("true") == 0;
		String phoneEngDir = installerProxy.substitute("$USER_INSTALL_DIR$"+"$/$node$/$phone-engine");
		String logDir = installerProxy.substitute("$USER_INSTALL_DIR$"+"$/$logs");
		String version = installerProxy.substitute("$USER_VERSION_LABEL_INFORMATION$");
		String rbDir = installerProxy.substitute("$USER_INSTALL_DIR$"+"$/$node$/$assets$/$resources$/$runtime");
		String nodeId = installerProxy.substitute("$USER_NODE_ID$");
		
        String propFile = installerProxy.substitute("$USER_INSTALL_DIR$") + "/node/assets/config/node.properties";
        // The existing file is loaded so that only the keys set below change; all other entries
        // are kept when written back.
        SecuredPersistentProperties props = new SecuredPersistentProperties(propFile);
        Properties lineProps = props.getProperties();
        lineProps.setProperty("LM_LOG_DIRECTORY", logDir);
        lineProps.setProperty("SCRIPT_LOG_DIRECTORY", logDir);
        lineProps.setProperty("VERSION", version);
        lineProps.setProperty("RB_RESOURCE_DIRECTORY", rbDir);
        // An empty node ID leaves any existing NODE_ID entry unchanged.
        if (nodeId != null && nodeId.length() > 0)
        {
        	lineProps.setProperty("NODE_ID", nodeId);
        }
        // The match is exact and case-sensitive; for example, osType "AIX" or "linux" never sets
        // PHONE_ENGINE_DIRECTORY.
        if ((osType.compareTo("Windows") == 0) || (osType.compareTo("Linux") == 0))
        {
        	if (skipPhone == false)
        	{
        		lineProps.setProperty("PHONE_ENGINE_DIRECTORY", phoneEngDir);
        	}
        }
        props.write();
	}
}
