/*
 * Holds the SMTP server, port, credentials, sender and reply-to settings, and the constructor
 * registers it as the SMTP protocol. The setters for account, server address, password, port and
 * sender validate on every call. checkProtocolData runs the parent's checks first, then requires a
 * non-empty server address and a positive port.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.foundation.utility.StringUtility;

public class SmtpServiceProvider extends PagerServiceProvider
{
	private static final int DEFAULT_PORT = 25;
	
	private int serverPort = DEFAULT_PORT;

	private boolean authenticate = false;

	private String serverAddress;

	private String domainName;

	private String sender;

	private String replyTo;

	private String account;

	private String password;

	private boolean usingSSL = false;

	
	public SmtpServiceProvider()
	{
		setProtocolCategory(MessageProtocol.SMTP);
	}

	public String getAccount()
	{
		return account;
	}

	public void setAccount(String pAccount)
	{
		checkLength("Account", pAccount, null, 250);
		this.account = pAccount;
	}

	public String getDomainName()
	{
		return domainName;
	}

	public void setDomainName(String pDomainName)
	{
		this.domainName = pDomainName;
	}

	public String getServerAddress()
	{
		return serverAddress;
	}

	public void setServerAddress(String pServerAddress)
	{
	
		checkLength("Server Address", pServerAddress, null, 400);
		this.serverAddress = pServerAddress;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String pPassword)
	{
		checkLength("Password", pPassword, null, 30);
		this.password = pPassword;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int pServerPort)
	{
		checkRange("Server Port", pServerPort, 1, 65535);
		this.serverPort = pServerPort;
	}

	public boolean isUsingSSL()
	{
		return usingSSL;
	}

	public void setUsingSSL(boolean pUsingSSL)
	{
		this.usingSSL = pUsingSSL;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean pAuthenticate)
	{
		this.authenticate = pAuthenticate;
	}

	@Override
	public void checkProtocolData()
	{
			
		super.checkProtocolData();
		
		// The server address has no default, and its setter's lower length bound is null. A
		// provider that was never given an address therefore fails here.
		if (StringUtility.isEmptyString(getServerAddress()))
		{
			throw new TelviRoInvalidDataException(logString(com.mitebex.apex.model.LogMessages.SMTP_EMPTY_SER_ERROR));
		}
		
		if (getServerPort() <= 0)
		{
			throw new TelviRoInvalidDataException(logString(com.mitebex.apex.model.LogMessages.SMTP_INVALID_PORT_ERROR));
		}
		
	}

	public String getSender()
	{
		return sender;
	}

	public void setSender(String pSender)
	{
		checkLength("Email Sender", pSender, null, 255);
		checkRegex("Email Sender", pSender, "^([a-zA-Z0-9_\\/\\.\\-\\+])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$");
		this.sender = pSender;
	}

	public String getReplyTo()
	{
		return replyTo;
	}

	public void setReplyTo(String pReplyTo)
	{
		// Unlike the sender, the reply-to address is stored without any length or format check.
		this.replyTo = pReplyTo;
	}
}
