/*
 * Delivers live notifications to a virtual device service over a TCP socket. connect opens the
 * socket and its data streams; when the first attempt fails against a local IP, it has the
 * engine's external connector start a process and tries once more. sendMessage turns the
 * notification set through setNotification into one protocol message, writes it through the
 * VDeviceProtocol singleton and waits for an acknowledgement, while sendEnd writes the package end
 * flag and disconnect closes the streams and socket. The socket and both streams are instance
 * state shared by these methods, so connect must succeed before sendMessage or sendEnd is called.
 */
package com.mitebex.apex.component.device.engine.vdevice;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.VDeviceServiceProvider;
import com.mitebex.apex.model.engines.settings.VDeviceEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VDeviceOutboundTransport 
	extends AbstractVDeviceTransport
{
	public static final String FAILED_STRING = ""; 
	public static final String OK_STRING     = "";
	private static final String DEFAULT_SENDER; 
	
	/**
	 * Read timeout applied in sendMessage just before each acknowledgement read, so readAck can
	 * block for at most 60000 ms before the socket raises a timeout.
	 */
	private static int CLIENT_SOCKET_TIMEOUT = 60000; //ms
	
	private LiveNotification notification;
	private Socket clientSocket;
	private DataInputStream clientInStream;
	private DataOutputStream clientOutStream;
	private Process process;
	
	private static final String[] STRINGS;
    
  	static 
  	{
  		STRINGS = new String[] {"", "", "", "", "", "", "", ""};
  		DEFAULT_SENDER = "";
  	} 

	// Public methods ==========================================================

  	// Implements
  	@Override
  	public void connect()
  	{
  	    VDeviceServiceProvider serviceProvider = (VDeviceServiceProvider) this.getServiceProvider();
		// First attempt; doConnection reports failure by returning false instead of throwing,
		// which lets the fallback below run.
		boolean connected = this.doConnection(serviceProvider);
		
		// Only a provider on a local IP gets the fallback: an external process is started with the
		// configured local log path, then the connection is tried a second time, while a remote
		// provider fails after one attempt.
		if (!connected && serviceProvider.isLocalIP()) 
		{
			VDeviceEngineSetting engineSettings = (VDeviceEngineSetting) this.getEngineSettings();
			
			((VDeviceEngine)this.getDeviceEngine())
				.getExternalConnector()
				.createExternalProcess(serviceProvider, engineSettings.getLocalLogPath());
			
			connected = this.doConnection(serviceProvider);
		}
		
		if (!connected) 
		{
			// Failure after every attempt is raised as recoverable, carrying the provider's
			// address and port in the message.
			throw new TransportRecoverableException(this.logString(
				LogMessages.SERVER_UNREACHABLE_ERROR, 
				serviceProvider.getIpAddress(), 
				serviceProvider.getPort()));
		}
	}
	
	// Implements
  	@Override
  	public synchronized void disconnect()
  	{
		// Closes output, then input, then the socket; the first IOException ends the sequence and
		// is only logged as a warning, so callers never see it.
		try 
		{
			if (this.getClientOutStream() != null)
				this.getClientOutStream().close();
			
			if (this.getClientInStream() != null)
			    this.getClientInStream().close();
			
			if (this.getClientSocket() != null)
				this.getClientSocket().close();
		}
		catch (IOException e) 
		{
			this.logWarn(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.VDEVICE.toString(), e);
		}
  	}

	// Send the end of packet flag
	public void sendEnd() 
	{
		try 
		{
			VDeviceProtocol.getInstance().sendPackageEndFlag(this.getClientOutStream());
		} 
		catch (Exception e) 
		{
			// Any exception while writing the end flag is wrapped as unrecoverable, unlike the
			// recoverable failure from connect.
			throw new TransportUnrecoverableException(this.logString(
				LogMessages.UNHANDLED_EXCEPTION,
				MessageProtocol.VDEVICE.toString(), e));
		}
	}
	
  	public void sendMessage(String messageData) throws IOException 
  	{
    	List<VDeviceNotificationMessage> messages 
    		= new ArrayList<VDeviceNotificationMessage>();
    	LiveNotification notification = this.getNotification();
    	
    	// A null device type uses the pager layout, as does every type other than EMAIL and
    	// TEXT_PHONE.
    	DeviceType deviceType = notification.getDeviceType();
    	
    	if(deviceType == null)
    	{
    		// fall back to old pager
        	this.makePagerMessage(messages, notification, messageData);
    	}
    	else if(deviceType.equals(DeviceType.EMAIL))
		{
			this.makeEmailMessage(messages, notification, messageData);
		}
		else if(deviceType.equals(DeviceType.TEXT_PHONE))
		{
			this.makeGsmMessage(messages, notification, messageData);
		}
		else
		{
			this.makePagerMessage(messages, notification, messageData);
		}

    	// Each builder adds exactly one message, so this loop sends one message and waits for its
    	// acknowledgement before returning.
    	for (VDeviceNotificationMessage message : messages) 
		{
    		this.logDebug(LogMessages.LOG_MESSAGE_TRAFIC, 
    						STRINGS[3], 
    						message.toPrintString());
    		
			VDeviceProtocol.getInstance().sendNotification(
				this.getClientOutStream(), message);
	
			// The timeout is set after the write and before the read; a timeout or read failure
			// propagates to the caller as an IOException.
			this.getClientSocket().setSoTimeout(CLIENT_SOCKET_TIMEOUT);
			
			VDeviceProtocol.getInstance().readAck(
				this.getClientInStream());
    		
			this.logDebug(LogMessages.LOG_MESSAGE_TRAFIC, 
						STRINGS[5], 
						STRINGS[4]);
		}
  	}

	// Private modifiers =======================================================
	
	private void makeEmailMessage(
							List<VDeviceNotificationMessage> messages, 
							LiveNotification notification, 
							String messageData)
	{
		VDeviceEngineSetting engineSettings = (VDeviceEngineSetting) this.getEngineSettings();
		VDeviceNotificationMessage message = 
			new VDeviceNotificationMessage();
		
		// Make common part of the message
		this.makeMessageCommonPart(message, notification);
		
		// Prepare email part
		message.setDeviceType(1);
		message.setSubject(notification.getContentStringField(STRINGS[1]));
		message.setMessage(messageData);
		// The response key is looked up with the same code passed to setDeviceType; the pager
		// builder sets no response key at all.
		message.setResponseKey(engineSettings.getResponseKey(1));
		// Subject and choices come from named content fields of the notification, the same in all
		// three builders; only the device code and response key differ.
		message.setChoices(notification.getContentListField(STRINGS[0]));
		
		messages.add(message);
		
		return;
	}
	
	private void makeGsmMessage(
							List<VDeviceNotificationMessage> messages, 
							LiveNotification notification, 
							String messageData)
	{
		VDeviceEngineSetting engineSettings = (VDeviceEngineSetting) this.getEngineSettings();
		VDeviceNotificationMessage message = 
			new VDeviceNotificationMessage();
		
		// Make common part of the message
		this.makeMessageCommonPart(message, notification);
		
		// Prepare gsm part
		message.setDeviceType(3);
		message.setSubject(notification.getContentStringField(STRINGS[1]));
		message.setMessage(messageData);
		message.setResponseKey(engineSettings.getResponseKey(3));
		message.setChoices(notification.getContentListField(STRINGS[0]));
		
		messages.add(message);
		return;
	}
	
	private void makePagerMessage(
							List<VDeviceNotificationMessage> messages, 
							LiveNotification notification, 
							String messageData)
	{
		VDeviceNotificationMessage message = 
			new VDeviceNotificationMessage();
		
		// Make common part of the message
		this.makeMessageCommonPart(message, notification);
		
		// Prepare pager part
    	message.setDeviceType(2);
		message.setSubject(notification.getContentStringField(STRINGS[1]));
		message.setMessage(messageData);
		message.setChoices(notification.getContentListField(STRINGS[0]));
		
		messages.add(message);
		return;
	}
	
	private void makeMessageCommonPart(
							VDeviceNotificationMessage vdeviceMessage, 
							LiveNotification notification)
	{
		
		VDeviceEngineSetting engineSettings = (VDeviceEngineSetting) this.getEngineSettings();

		// When this content field is empty as judged by StringUtility.isEmptyString,
		// DEFAULT_SENDER is used instead.
		String sender = notification.getContentStringField(STRINGS[2]);
		if (StringUtility.isEmptyString(sender)) 
		{
			vdeviceMessage.setSender(DEFAULT_SENDER);
		}
		else 
		{
			vdeviceMessage.setSender(sender);
		}
		
		// The engine's receive port is sent as the sender port, telling the service where replies
		// should go.
		vdeviceMessage.setSenderPort(engineSettings.getReceivePort());
		// The timestamp is the local Date.toString text at build time, not a time taken from the
		// notification.
		vdeviceMessage.setTimestamp(new Date().toString());
		// The recipient is the target name of the notification's device PIN, so a notification
		// without a device PIN fails here with a NullPointerException.
		vdeviceMessage.setRecipient(notification.getDevicePIN().getTargetName());
		vdeviceMessage.setId(notification.getId());
		
		return;
	}
	
	/**
	 * Returns true only after the socket and both streams are created; an IOException at any step
	 * is logged as two warnings and yields false.
	 */
	@SuppressExceptionLogging
	private boolean doConnection(VDeviceServiceProvider serviceProvider)
	{
		boolean connected = false;
		
		try 
		{
			// Constructing the Socket opens the connection at once, so an unreachable server is
			// reported by this call as an IOException.
			this.setClientSocket(new Socket(
					serviceProvider.getIpAddress(), 
					serviceProvider.getPort()));
			
			this.setClientOutStream(
				new DataOutputStream(this.getClientSocket().getOutputStream()));
			
			this.setClientInStream(
				new DataInputStream(this.getClientSocket().getInputStream()));
			
			connected = true;
		}
		catch (IOException e) 
		{
			this.logWarn(LogMessages.UNHANDLED_EXCEPTION, MessageProtocol.VDEVICE.toString(), e);
			this.logWarn(LogMessages.VD_CONNECTION_REFUSED, 
				serviceProvider.getIpAddress(), 
					serviceProvider.getPort());
		}
		
		return connected;
	}

	// Accessors ===============================================================
  	
	private LiveNotification getNotification()
	{
		return this.notification;
	}
	
	// Mutators ================================================================
	
	protected void setNotification(LiveNotification notification)
	{
		// The field is simply replaced, so each sendMessage call uses whichever notification was
		// set most recently.
		this.notification = notification;
	}

	private Socket getClientSocket() {
		return clientSocket;
	}

	private void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}

	private DataInputStream getClientInStream() {
		return clientInStream;
	}
	
	private void setClientInStream(DataInputStream clientInStream) {
		this.clientInStream = clientInStream;
	}

	private DataOutputStream getClientOutStream() {
		return clientOutStream;
	}

	private void setClientOutStream(DataOutputStream clientOutStream) {
		this.clientOutStream = clientOutStream;
	}

    public Process getProcess() {
        return this.process;
    }
}
