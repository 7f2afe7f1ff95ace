package com.mitebex.installer.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class IntegAgentValidateFieldsNotNull extends CustomCodeAction
{
	public void install(InstallerProxy ip) throws InstallException
	{
		// Both flags start valid and are cleared only when a checked field is empty.
		ip.setVariable
			("USER_VALID_FIELDS_1","1");
		ip.setVariable
			("USER_VALID_FIELDS_2","1");
		
		//Collect all user input variables, for validating the screen before leaving
		String serverHost=ip.substitute("$USER_SERVER_HOST$");
		String serverPort=ip.substitute("$USER_SERVER_PORT$");
		String serviceHost=ip.substitute("$USER_SERVICE_HOST$");
		String servicePort=ip.substitute("$USER_SERVICE_PORT$");
		String adminPort=ip.substitute("$USER_ADMIN_PORT$");
		// Compared with exactly "true", case-sensitively. Any other value skips the SMTP checks.
		String enableHealthMonitor=ip.substitute("$USER_ENABLE_HEALTH_MON$");
		String smtpHost=ip.substitute("$USER_SMTP_HOST$");
		String smtpPort=ip.substitute("$USER_SMTP_PORT$");
		String sendMessageTo=ip.substitute("$USER_SEND_MSG_TO$");
		String sendMessageFrom=ip.substitute("$USER_SEND_MSG_FROM$");
	
		// Stays null when every checked field is filled, and that null is what gets stored in
		// USER_INVALID_FIELD.
		String invalid_field = null;
		
		//Ensure the values of all user input variables aren't empty and set a variable to 1 or 0
		if(serverHost.equals(""))
		{
			// The else-if chain reports only the first empty field of this group.
			invalid_field="TelviRo Web Server Host";
			ip.setVariable
			("USER_VALID_FIELDS_1","0");
		}
		//If the first is validated, proceed to next to determine the first invalid field
		else if(serverPort.equals(""))
		{
			invalid_field="TelviRo Web Server Port";
			ip.setVariable
			("USER_VALID_FIELDS_1","0");
		}
		else if(serviceHost.equals(""))
		{
			invalid_field="Integration Agent Host";
			ip.setVariable
			("USER_VALID_FIELDS_1","0");
		}
		else if(servicePort.equals(""))
		{
			invalid_field="Integration Agent Port";
			ip.setVariable
			("USER_VALID_FIELDS_1","0");
		}
		else if(adminPort.equals(""))
		{
			invalid_field="Admin Port";
			ip.setVariable
			("USER_VALID_FIELDS_1","0");
		}
		
		//Only validate fields 7 - 10 if health monitor is enabled
		if(enableHealthMonitor.equals("true"))
		{
			// A missing SMTP field overwrites invalid_field from the first group, so
			// USER_INVALID_FIELD then names the SMTP field even if an earlier field was also
			// empty.
			if(smtpHost.equals(""))
			{
				invalid_field="SMTP Host";
				ip.setVariable("USER_VALID_FIELDS_2","0");
			}
			else if(smtpPort.equals(""))
			{
				invalid_field="SMTP Port";
				ip.setVariable("USER_VALID_FIELDS_2","0");
			}
			else if(sendMessageTo.equals(""))
			{
				invalid_field="Send To";
				ip.setVariable("USER_VALID_FIELDS_2","0");
			}
			else if(sendMessageFrom.equals(""))
			{
				invalid_field="Sent From";
				ip.setVariable("USER_VALID_FIELDS_2","0");
			}
		}
		
		//Set $USER_INVALID_FIELD$ to the invalid field that was found
		ip.setVariable
		("USER_INVALID_FIELD",invalid_field);
	}
	
	public String getInstallStatusMessage()
	{
		return "Validating input fields...";
	}
	public String getUninstallStatusMessage()
	{
		return null;
	}
	public void uninstall(UninstallerProxy proxy) throws InstallException
	{
	}
}
