package com.mitebex.apex.model.engines.settings;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.utility.StringUtility;

import java.io.Serializable;

/**
 * Settings for the Jabber engine. Unlike the email settings, there is no type, poll interval or
 * sender format here.
 */
public class JabberEngineSettingElement extends TelviRoObject implements Serializable {
	
	
	private static final long serialVersionUID = 6904269834911543238L;
	private static final int DEFAULT_PORT = 5222; //XMPP/Jabber port

	private String serverAddress;
	private int serverPort = DEFAULT_PORT;
	private String account;
	private String password;
	private boolean usingSSL;
	
	/**
	 * @return Returns the serverAddress.
	 */
	public String getServerAddress() {
		return serverAddress;
	}
	/**
	 * @param serverAddress The serverAddress to set.
	 */
	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}
	/**
	 * @return Returns the serverPort.
	 */
	public int getServerPort() {
		return serverPort;
	}
	/**
	 * @param serverPort The serverPort to set.
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	/**
	 * @return Returns the account.
	 */
	public String getAccount() {
		return account;
	}
	/**
	 * @param account The account to set.
	 */
	public void setAccount(String account) {
		this.account = account;
	}
	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @param password The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @return Returns the usingSSL.
	 */
	public boolean isUsingSSL() {
		return usingSSL;
	}
	/**
	 * @param usingSSL The usingSSL to set.
	 */
	public void setUsingSSL(boolean usingSSL) {
		this.usingSSL = usingSSL;
	}

	
	
	/**
	 * Compares address and account ignoring case and the password exactly. This object's address,
	 * account and password must be non-null, or a NullPointerException is thrown.
	 */
	public boolean equals(JabberEngineSettingElement e){
		if(e==null)
			return false;
		if(this.getServerAddress().equalsIgnoreCase(e.getServerAddress())&&
				this.getServerPort()==e.getServerPort()&&
				this.getAccount().equalsIgnoreCase(e.getAccount())&&
				this.getPassword().equals(e.getPassword())&&
				this.isUsingSSL()==e.isUsingSSL())
			return true;
		else
			return false;
	}
	 
	/**
	 * Requires a non-empty address, a port above zero and a non-empty account, checked in that
	 * order. An empty password passes.
	 */
	public void checkData() throws TelviRoInvalidDataException{
	
		if(StringUtility.isEmptyString(getServerAddress()))
			throw new TelviRoInvalidDataException(logString(LogMessages.JABBER_EMPTY_SER_ERROR));
		
	
		if(getServerPort() <= 0)
			throw new TelviRoInvalidDataException(logString(LogMessages.JABBER_INVALID_PORT_ERROR));
	
		if(StringUtility.isEmptyString(getAccount()))
			throw new TelviRoInvalidDataException(logString(LogMessages.JABBER_EMPTY_ACC_ERROR));
	
	}
}
